/*
 * Checks that songs set on the local station reach MainActivity's title, artist and artwork views
 * through MetadataManager's polls, and that a failed poll leaves the screen as it was.
 */
package com.calteto.radioarenteiro

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MetadataManagerTest {

    @After
    fun stopService() = Host.stopService()

    /**
     * Null when the image view holds no bitmap.
     */
    private fun MainActivity.artWidth() = (findViewById<ImageView>(R.id.album_art).drawable as? BitmapDrawable)?.bitmap?.width

    @Test
    fun theSongOnAirReachesTheScreenAfterEachPoll() {
        Host.startStation()
        Host.setSong("Ana Kiro - Galicia", File("src/main/res/drawable/ic_web.png").readBytes())
        val activity = Host.launchMain()
        Host.waitUntil { activity.text(R.id.song_title) == "Galicia" }
        assertEquals("Ana Kiro", activity.text(R.id.artist_name))
        // 32 is the pixel width of the PNG sent as artwork, so the picture shown is the station's
        // one.
        assertEquals(32, activity.artWidth())

        // A title with no " - " and no artwork: the default artist and the launcher icon (96 px).
        Host.setSong("Muiñeira de Chantada")
        // Advancing the main looper 10 seconds lets the next poll become due.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        Host.waitUntil { activity.text(R.id.song_title) == "Muiñeira de Chantada" && activity.artWidth() == 96 }
        assertEquals("En Directo", activity.text(R.id.artist_name))
    }

    @Test
    fun anUnreachableStationChangesNothing() {
        Host.startStation()
        Host.setSong("Luar na Lubre - O Son do Ar")
        val activity = Host.launchMain()
        Host.waitUntil { activity.text(R.id.song_title) == "O Son do Ar" }
        Host.stopStation()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // The failed read is logged under this tag, which proves a poll ran before the texts are
        // checked.
        Host.waitUntil { ShadowLog.getLogsForTag("MetadataManager").isNotEmpty() }
        assertEquals("O Son do Ar", activity.text(R.id.song_title))
        assertEquals("Luar na Lubre", activity.text(R.id.artist_name))
    }
}
