package com.calteto.radioarenteiro

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensWithTheDjOfTheHourAndTheDefaults() {
        val activity = Host.launchMain()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val dj = (List(6) { "Marta Lois" } + List(8) { "Ana Souto" } + List(6) { "Pablo Vieira" } + List(4) { "Diego Ferro" })[hour]
        assertEquals("Locutor: $dj", activity.findViewById<TextView>(R.id.dj_name).text.toString())
        assertEquals("Radio Arenteiro", activity.findViewById<TextView>(R.id.song_title).text.toString())
        assertEquals("En Directo", activity.findViewById<TextView>(R.id.artist_name).text.toString())
    }
}
