/*
 * Main screen of a radio player that drives PlaybackService through a Media3 MediaController and
 * mirrors its state on screen. onCreate binds the views, starts the pulsing live dot, wires the
 * buttons and picks the presenter label from the current hour. Each onStart builds a controller
 * asynchronously; once it connects, setupController registers a Player.Listener that updates the
 * play/pause icon, the vumeter bars, the title, the artist and the artwork. onStop releases that
 * controller, so each start/stop pair owns one connection. A sleep timer posts a delayed runnable
 * on a main-looper handler that pauses playback through its own short-lived controller.
 */
package com.calteto.radioarenteiro

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import coil.Coil
import coil.request.ImageRequest
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    /**
     * Reassigned in every onStart and released in onStop; being lateinit, reading it before the
     * first onStart throws.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    private lateinit var backgroundBlur: ImageView
    private lateinit var vumeterContainer: ViewGroup
    private lateinit var liveDot: View
    private lateinit var songTitle: TextView
    private lateinit var artistName: TextView
    private lateinit var djName: TextView
    private lateinit var playPauseButton: ImageButton
    private lateinit var albumArt: ImageView
    private lateinit var shareButton: ImageButton
    private lateinit var timerButton: ImageButton
    
    /**
     * Bound to the main looper, so posted timer runnables run on the UI thread and can show
     * toasts.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending timer, so cancelSleepTimer can remove it before another is
     * scheduled.
     */
    private var sleepTimerRunnable: Runnable? = null

    /**
     * Returns null while the connection is pending or when get throws on a failed connection, so
     * callers never block and treat a missing controller as nothing to do.
     */
    private val controller: MediaController?
        get() = if (controllerFuture.isDone) {
            try {
                controllerFuture.get()
            } catch (e: Exception) {
                null
            }
        } else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Lets the layout extend past the screen limits, so the content can draw behind the system
        // bars.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        
        setContentView(R.layout.activity_main)

        backgroundBlur = findViewById(R.id.background_blur)
        vumeterContainer = findViewById(R.id.vumeter_container)
        liveDot = findViewById(R.id.live_dot)
        playPauseButton = findViewById(R.id.play_pause_button)
        songTitle = findViewById(R.id.song_title)
        artistName = findViewById(R.id.artist_name)
        djName = findViewById(R.id.dj_name)
        albumArt = findViewById(R.id.album_art)
        shareButton = findViewById(R.id.btn_share)
        timerButton = findViewById(R.id.btn_timer)
        
        startLiveDotAnimation()
        setupSocialButtons()
        updateDJName()

        shareButton.setOnClickListener { shareCurrentSong() }
        timerButton.setOnClickListener { showSleepTimerDialog() }
        findViewById<ImageButton>(R.id.btn_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        // Listener del botón de reproducción/pausa
        playPauseButton.setOnClickListener {
            // Taps made before the controller has connected are ignored.
            val player = controller ?: return@setOnClickListener
            if (player.isPlaying) player.pause() else player.play()
        }
    }

    private fun updateDJName() {
        // HOUR_OF_DAY is 0 to 23; for example, 14 matches 14..19, and hours 0 to 5 fall to the
        // else branch. The label is computed only in onCreate, so it does not change while the
        // activity stays alive.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val currentDJ = when (hour) {
            in 6..13 -> "Ana Souto"         // Programa de Mañana
            in 14..19 -> "Pablo Vieira"     // Programa de Tarde
            in 20..23 -> "Diego Ferro"      // Programa de Noche
            else -> "Marta Lois"            // Programa de Madrugada
        }
        djName.text = "Locutor: $currentDJ"
    }

    private fun setupSocialButtons() {
        val socialLinks = mapOf(
            R.id.btn_facebook to "https://www.facebook.com/OndaEjemplo",
            R.id.btn_tiktok to "https://www.tiktok.com/@ondaejemplo",
            R.id.btn_web to "https://onda-ejemplo.example",
            R.id.btn_privacy to "https://onda-ejemplo.example/politica-de-privacidad/"
        )
        
        // Each map entry destructures into a view id and a URL, and that button opens its URL
        // through openUrl.
        socialLinks.forEach { (id, url) ->
            findViewById<View>(id).setOnClickListener { openUrl(url) }
        }
    }

    private fun showSleepTimerDialog() {
        val options = arrayOf("15 minutos", "30 minutos", "60 minutos", "Desactivar temporizador")
        // Matched to options by index: the `which` from setItems indexes both arrays, and 0 means
        // the timer is switched off.
        val values = intArrayOf(15, 30, 60, 0)
        
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Temporizador de apagado")
            .setItems(options) { _, which ->
                val minutes = values[which]
                // Cancelling first keeps a single pending timer even when a new duration replaces
                // an old one.
                cancelSleepTimer()
                if (minutes > 0) {
                    startSleepTimer(minutes)
                } else {
                    Toast.makeText(this, "Temporizador desactivado", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    private fun startSleepTimer(minutes: Int) {
        // The Long literal makes the product Long; for example, 15 minutes gives 15 * 60 * 1000 =
        // 900000 ms.
        val millis = minutes * 60 * 1000L
        // Holds the application, not the activity, and connects anew, as onStop releases the controller.
        val app = applicationContext
        sleepTimerRunnable = Runnable {
            val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
            // Pauses playback once the temporary controller connects, then releases it so this
            // one-off connection does not stay open.
            future.addListener({ future.get().pause(); MediaController.releaseFuture(future) }, MoreExecutors.directExecutor())
            Toast.makeText(app, "Temporizador finalizado: Radio pausada", Toast.LENGTH_LONG).show()
        }
        handler.postDelayed(sleepTimerRunnable!!, millis)
        Toast.makeText(this, "La radio se apagará en $minutes minutos", Toast.LENGTH_SHORT).show()
    }

    private fun cancelSleepTimer() {
        sleepTimerRunnable?.let { handler.removeCallbacks(it) }
        sleepTimerRunnable = null
    }

    private fun startLiveDotAnimation() {
        // Alpha swings between 1 and 0.2 over 800 ms and reverses on each repeat, forever.
        ObjectAnimator.ofFloat(liveDot, "alpha", 1f, 0.2f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
    }

    private fun shareCurrentSong() {
        val title = songTitle.text.toString()
        val artist = artistName.text.toString()
        // Built from the text on screen, so it carries whatever fallback labels updateMetadataUI
        // last set.
        val shareText = "¡Escuchando \"$title\" de $artist en Onda Ejemplo 107.6 FM! 📻🎶 Únete en https://onda-ejemplo.example"
        
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        // The chooser shows the app picker even when a default handler for text sharing exists.
        startActivity(Intent.createChooser(intent, "Compartir con..."))
    }

    override fun onStart() {
        super.onStart()
        val sessionToken = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        // A fresh connection is made on each start; the listener calls setupController whether the
        // connection succeeds or fails, and on failure the getter yields null.
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture.addListener({ setupController() }, MoreExecutors.directExecutor())
    }

    private fun setupController() {
        // Returns early when the connection failed, leaving the screen without live updates.
        val controller = this.controller ?: return
        
        controller.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) = updatePlayPauseIcon(isPlaying)
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = updateMetadataUI(mediaMetadata)
        })

        // The listener reports only later changes, so the current playing state and metadata are
        // applied once here.
        updatePlayPauseIcon(controller.isPlaying)
        controller.currentMediaItem?.mediaMetadata?.let { updateMetadataUI(it) }
    }

    private fun updatePlayPauseIcon(isPlaying: Boolean) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause_white)
            // New animators are created on every call; each bar keeps its animator in its tag so
            // stopVumeterAnimation can find and cancel it.
            startVumeterAnimation()
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play_arrow_white)
            stopVumeterAnimation()
        }
    }

    private fun startVumeterAnimation() {
        for (i in 0 until vumeterContainer.childCount) {
            val bar = vumeterContainer.getChildAt(i)
            // scaleY runs through the keyframes 0.3, 1.8, 0.5, 2.0 and 0.4, spaced evenly over the
            // duration.
            val animator = ObjectAnimator.ofFloat(bar, "scaleY", 0.3f, 1.8f, 0.5f, 2.0f, 0.4f).apply {
                // Random durations from 400 to 800 ms keep the bars out of step with each other.
                duration = (400 + Math.random() * 400).toLong()
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
            animator.start()
            bar.tag = animator
        }
    }

    private fun stopVumeterAnimation() {
        for (i in 0 until vumeterContainer.childCount) {
            val bar = vumeterContainer.getChildAt(i)
            (bar.tag as? Animator)?.cancel()
            // Cancelling leaves a bar at its current scale, so it is set back to its normal
            // height.
            bar.scaleY = 1f
        }
    }

    private fun updateMetadataUI(mediaMetadata: MediaMetadata) {
        // A null title or artist falls back to fixed labels.
        songTitle.text = mediaMetadata.title ?: "Onda Ejemplo"
        artistName.text = mediaMetadata.artist ?: "En Directo"
        // Embedded artwork bytes are decoded into a bitmap that fills both the cover and the
        // background at 30% opacity.
        mediaMetadata.artworkData?.let { byteArray ->
            val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            albumArt.setImageBitmap(bitmap)
            backgroundBlur.setImageBitmap(bitmap)
            backgroundBlur.alpha = 0.3f
        } ?: run {
            Coil.imageLoader(albumArt.context).enqueue(
                ImageRequest.Builder(albumArt.context).data(R.mipmap.ic_launcher).target(albumArt).build()
            )
            backgroundBlur.setImageBitmap(null)
        }
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onStop() {
        // Releasing here closes this start's connection, and the next onStart builds a new
        // controller and registers a new listener.
        MediaController.releaseFuture(controllerFuture)
        super.onStop()
    }
}
