/*
 * Checks HistoryActivity under Robolectric against the local Station server. One test fills the
 * station's history and opens the screen from MainActivity's history button; the other runs with
 * no server and expects the failure toast.
 */
package com.calteto.radioarenteiro

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    @After
    fun stopService() = Host.stopService()

    @Test
    fun theHistoryButtonListsThePlayedSongsNewestFirst() {
        Host.startStation()
        // Each setSong moves the song on air to the front of the played list, so after these four
        // calls the list holds the first three newest first, and the last one stays on air.
        listOf("Os Resentidos - Fai un Sol", "Siniestro Total - Ayatolah", "Berrogüetto - Navicularia", "Now").forEach { Host.setSong(it) }
        val main = Host.launchMain()
        main.findViewById<View>(R.id.btn_history).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_history)
        // The fetch runs on its own thread; waitUntil keeps running the main looper so that its
        // runOnUiThread block and the list layout happen.
        Host.waitUntil { list.childCount >= 3 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_history).visibility)
        // Only the first three rows are read, so any older history is not checked.
        val rows = (0..2).map { row ->
            listOf(R.id.history_index, R.id.history_title, R.id.history_artist)
                .joinToString("|") { list.getChildAt(row).findViewById<TextView>(it).text }
        }
        assertEquals(listOf("1|Navicularia|Berrogüetto", "2|Ayatolah|Siniestro Total", "3|Fai un Sol|Os Resentidos"), rows)
    }

    @Test
    fun anUnreachableStationIsToldAndBackCloses() {
        Host.stopStation()
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No se pudo cargar el historial", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_history).visibility)
        // No adapter was set, so the list has no children.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recycler_history).childCount)
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
