/*
 * Launches MainActivity through Host and lets the main looper run until the chosen number of
 * seconds passes. It then reads the views and draws the window's decor view into a bitmap; native
 * graphics mode is what makes that drawing produce real pixels.
 */
package com.calteto.radioarenteiro

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The start: Robolectric as the host, with the station stand-in. Opens MainActivity as the launcher
 * does, runs it for -Dseconds (12 by default), prints the screen and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadioStart {

    @Test
    fun start() {
        val activity = Host.launchMain()
        val seconds = System.getProperty("seconds", "12").toInt()
        val end = System.currentTimeMillis() + seconds * 1000
        // The timeout is one second past the wait, so waitUntil returns on the condition instead
        // of failing with timed out.
        Host.waitUntil(seconds + 1) { System.currentTimeMillis() > end }
        val playing = shadowOf(activity.findViewById<android.widget.ImageButton>(R.id.play_pause_button).drawable)
            .createdFromResId == R.drawable.ic_pause_white
        println("${activity.text(R.id.song_title)} / ${activity.text(R.id.artist_name)} / ${activity.text(R.id.dj_name)} / " + if (playing) "playing" else "paused")
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // Quality 100 has no effect on PNG, which is lossless; the target folder must already
        // exist, or the stream throws.
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
