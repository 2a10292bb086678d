/*
 * Connects a media3 MediaBrowser to the real PlaybackService through Host's binding, then checks
 * its library tree and how it treats a media item that a client sends.
 */
package com.calteto.radioarenteiro

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {

    @After
    fun stopService() = Host.stopService()

    /**
     * The browser's results arrive through work on the main looper, so the helper keeps that
     * looper running until the future is done instead of blocking in get.
     */
    private fun <T> ListenableFuture<T>.await(): T {
        Host.waitUntil { isDone }
        return get()
    }

    @Test
    fun aBrowserSeesTheRootTheStreamAndAddsItemsAsTheStream() {
        val service = Host.startService()
        val app = RuntimeEnvironment.getApplication()
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val browser = MediaBrowser.Builder(app, token).buildAsync().await()

        val root = browser.getLibraryRoot(null).await().value!!
        assertEquals("node_root", root.mediaId)
        assertEquals("Radio Arenteiro", root.mediaMetadata.title)
        val children = browser.getChildren("node_root", 0, 10, null).await().value!!
        assertEquals(1, children.size)
        assertEquals("radio_arenteiro_stream", children[0].mediaId)
        assertEquals(true, children[0].mediaMetadata.isPlayable)
        // The stream is a leaf, so asking for its children is refused with a bad-value result.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getChildren("radio_arenteiro_stream", 0, 10, null).await().resultCode)

        val title = MediaMetadata.Builder().setTitle("Pídeme").build()
        browser.setMediaItem(MediaItem.Builder().setUri("https://elsewhere.example/a.mp3").setMediaMetadata(title).build())
        val player = service.sessions[0].player
        // The service keeps the title the browser sent but plays the station's stream instead of
        // the given address and fills in the default artist, as the next two asserts show.
        Host.waitUntil { player.currentMediaItem?.mediaMetadata?.title == "Pídeme" }
        assertEquals("En Directo", player.currentMediaItem!!.mediaMetadata.artist)
        assertEquals("https://radios.blumhost.es/8210/;", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
