/*
 * Drives MainActivity under Robolectric with the bound PlaybackService and the local station. It
 * covers the DJ and default texts at start, play and pause with their icon and vumeter, sharing,
 * the sleep timer and the link buttons. Each test stops the service afterwards so that the next
 * one can bind a fresh one.
 */
package com.calteto.radioarenteiro

import android.animation.Animator
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun stopService() = Host.stopService()

    /**
     * Reads which drawable resource the play button shows, which is how the tests tell playing
     * from paused.
     */
    private fun MainActivity.icon() = shadowOf(findViewById<ImageButton>(R.id.play_pause_button).drawable).createdFromResId

    @Test
    fun opensWithTheDjOfTheHourAndTheDefaults() {
        val activity = Host.launchMain()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The 24 names map one per hour: hours 0 to 5 give the first, 6 to 13 the second, 14 to 19
        // the third and 20 to 23 the fourth, so at 14:30 index 14 picks the third.
        val dj = (List(6) { "Marta Lois" } + List(8) { "Ana Souto" } + List(6) { "Pablo Vieira" } + List(4) { "Diego Ferro" })[hour]
        assertEquals("Locutor: $dj", activity.text(R.id.dj_name))
        assertEquals("Radio Arenteiro", activity.text(R.id.song_title))
        assertEquals("En Directo", activity.text(R.id.artist_name))
    }

    @Test
    fun playPauseSwitchesTheStreamTheIconAndTheVumeter() {
        val activity = Host.launchMain()
        val button = activity.findViewById<ImageButton>(R.id.play_pause_button)
        val bars = activity.findViewById<ViewGroup>(R.id.vumeter_container)
        // Playback is already running after launch, so the pause icon is awaited before the first
        // click.
        Host.waitUntil { activity.icon() == R.drawable.ic_pause_white }
        button.performClick()
        Host.waitUntil { activity.icon() == R.drawable.ic_play_arrow_white }
        // Paused bars rest at full height, scaleY 1.
        assertTrue((0 until bars.childCount).all { bars.getChildAt(it).scaleY == 1f })

        button.performClick()
        Host.waitUntil { activity.icon() == R.drawable.ic_pause_white }
        // Robolectric plays an endless animator twice only, so this is checked at once.
        assertTrue((bars.getChildAt(0).tag as Animator).isRunning)
    }

    @Test
    fun shareSendsTheSongOnScreen() {
        val activity = Host.launchMain()
        activity.findViewById<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share text quotes the title and names the artist shown on screen, here the default
        // ones.
        assertTrue(text, text.contains("\"Radio Arenteiro\" de En Directo"))
    }

    @Test
    fun sleepTimerPausesWhenTheTimeIsUpAndCanBeCancelled() {
        val service = Host.startService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitUntil { activity.icon() == R.drawable.ic_pause_white }
        fun choose(item: Int) {
            activity.findViewById<View>(R.id.btn_timer).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        }
        // Item 1 sets a timer and item 3 cancels it, as the toast then shows.
        choose(1)
        choose(3)
        assertEquals("Temporizador desactivado", ShadowToast.getTextOfLatestToast())
        // Thirty-one minutes of looper time pass with the timer cancelled, and no end toast may
        // appear.
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES)
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Temporizador finalizado"))

        choose(0)
        assertEquals("La radio se apagará en 15 minutos", ShadowToast.getTextOfLatestToast())
        // The user leaves the app before the time is up.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity)
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)
        Host.waitUntil { !service.sessions[0].player.playWhenReady }
        assertEquals("Temporizador finalizado: Radio pausada", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksOpenTheirAddresses() {
        val activity = Host.launchMain()
        mapOf(
            R.id.btn_facebook to "https://www.facebook.com/OndaEjemplo",
            R.id.btn_tiktok to "https://www.tiktok.com/@ondaejemplo",
            R.id.btn_web to "https://onda-ejemplo.example",
            R.id.btn_privacy to "https://onda-ejemplo.example/politica-de-privacidad/"
        ).forEach { (id, url) ->
            activity.findViewById<View>(id).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // Each button must start a VIEW intent with exactly its address.
            assertEquals(url, intent.dataString)
        }
    }
}
