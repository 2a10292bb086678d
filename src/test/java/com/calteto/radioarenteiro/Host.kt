/*
 * Gives the tests what a device and the station would. startStation and stopStation run the local
 * Station HTTPS server, setSong changes its song on air, and startService binds a real
 * PlaybackService with a fake MP3 decoder. waitUntil pumps the main looper while background
 * threads work, and the station and service fields hold what is running until the stop calls clear
 * them.
 */
package com.calteto.radioarenteiro

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpsServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The host's part that Android would do (../shared/BUILD.md), and the station stand-in. */
object Host {
    private var station: HttpsServer? = null
    private var service: ServiceController<PlaybackService>? = null

    fun startStation() {
        if (station == null) station = Station.start()
    }

    fun stopStation() {
        station?.stop(0)
        station = null
    }

    /** Sets the song on air as a broadcaster does, with artwork when art is given. */
    fun setSong(song: String, art: ByteArray? = null) {
        val query = "mode=updinfo&song=" + URLEncoder.encode(song, "UTF-8")
        val connection = URL("${MetadataManager.STATION_URL}/admin.cgi?$query").openConnection()
        if (art != null) {
            connection.doOutput = true
            // Setting doOutput turns this HttpURLConnection request into a POST, and Station reads
            // a non-empty body as the artwork.
            connection.outputStream.use { it.write(art) }
        }
        // Opening the input stream sends the request and waits for the answer; an error status
        // such as 400 throws here.
        connection.getInputStream().close()
    }

    /** Starts the station, gives the device an MP3 decoder and binds the real PlaybackService. */
    fun startService(): PlaybackService {
        startStation()
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2)
        // Registering an MPEG audio codec lets the player find a decoder for the station's stream,
        // which Robolectric's codec list, empty by default, would not offer.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
            ).build()
        )
        // Takes each frame and gives back a frame of silence.
        ShadowMediaCodec.addDecoder("mp3.decoder", ShadowMediaCodec.CodecConfig(8192, 4608) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(output.remaining()))
        })
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("androidx.media3.session.MediaSessionService")
            .setClassName(app, PlaybackService::class.java.name)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        // Robolectric returns this binder to any bindService call with this intent, which is how
        // the session's clients reach the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service!!.get().onBind(intent)
        )
        return service!!.get()
    }

    /** Destroys the service, so that the next test's session can take its place. */
    fun stopService() {
        service?.destroy()
        service = null
    }

    /** Opens MainActivity as the launcher does, with the service bound. */
    fun launchMain(): MainActivity {
        startService()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until the condition holds. */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor moves Robolectric's clock 50 ms and runs what falls due on the main looper;
            // the real sleep then gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
