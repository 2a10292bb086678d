/*
 * Each fetchMetadata call reads the song on air on a new thread, splits it with splitSong and
 * tries to get its artwork. It then passes the built MediaMetadata and the raw art bytes to the
 * callback; HistoryActivity reuses splitSong.
 */
package com.calteto.radioarenteiro

import android.util.Log
import androidx.media3.common.MediaMetadata
import org.json.JSONObject
import java.io.FileNotFoundException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Asks the station for the song on air and hands it, with its artwork, to onMetadata. The callback
 * runs on a background thread.
 */
class MetadataManager(private val onMetadata: (MediaMetadata, ByteArray?) -> Unit) {

    fun fetchMetadata() {
        thread {
            try {
                val song = JSONObject(URL("$STATION_URL/stats?sid=1&json=1").readText()).getString("songtitle")
                // An empty songtitle means the station reports no song, so the current one stays.
                if (song.isEmpty()) return@thread
                val (artist, title) = splitSong(song)
                // The station answers 404 when the song has no artwork.
                val imageBytes = try {
                    URL("$STATION_URL/playingart?sid=1").readBytes()
                } catch (e: FileNotFoundException) {
                    null
                }
                val metadata = MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setArtworkData(imageBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    .build()
                // The callback runs inside the try, so an exception it throws is also logged below
                // as a failed read.
                onMetadata(metadata, imageBytes)
            } catch (e: Exception) {
                // The next poll tries again.
                Log.w("MetadataManager", "Could not read the song on air", e)
            }
        }
    }

    companion object {
        const val STATION_URL = "https://radios.blumhost.es/8210"

        /** Splits "Artist - Title" at the first " - " into (artist, title); with none it is all title. */
        fun splitSong(song: String): Pair<String?, String> {
            // With limit 2 only the first separator splits: "A - B - C" gives ("A", "B - C"), and
            // " - B" gives an empty, not null, artist.
            val parts = song.split(" - ", limit = 2)
            return if (parts.size == 2) parts[0] to parts[1] else null to song
        }
    }
}
