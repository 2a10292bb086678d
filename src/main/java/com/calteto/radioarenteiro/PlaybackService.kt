/*
 * Plays one live radio stream through ExoPlayer and offers it to controllers and browsing clients
 * through a MediaLibrarySession. onCreate builds the player, a MetadataManager whose callback
 * swaps the playing item's metadata, and the session callback, then starts a polling loop. All
 * work is posted to one main-looper handler, so polling, metadata swaps and player calls share a
 * thread. The browse tree is a root node with one playable child. Items built by this code all
 * come from createRadioMediaItem, so they share one media ID and stream URI.
 */
package com.calteto.radioarenteiro

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class PlaybackService : MediaLibraryService() {
    private lateinit var player: ExoPlayer
    private var mediaSession: MediaLibrarySession? = null
    private lateinit var metadataManager: MetadataManager
    
    /**
     * Bound to the main looper so the polling runnable and the metadata callback touch the player
     * on the thread that created it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val streamUri = "https://radios.blumhost.es/8210/;"
    private val radioId = "radio_arenteiro_stream"

    // Polling for metadata updates 
    private val metadataUpdateRunnable = object : Runnable {
        override fun run() {
            metadataManager.fetchMetadata()
            // The runnable reposts itself after each fetch, so fetches run at 0 s, 10 s, 20 s…
            // until onDestroy removes it.
            handler.postDelayed(this, 10000) // 10 seconds interval
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The true flag lets the player manage audio focus; the noisy flag pauses playback when
        // output switches away from headphones.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Initialize MetadataManager to push remote stream updates to the active MediaItem
        metadataManager = MetadataManager { newMetadata, imageBytes ->
            handler.post {
                // Replace current media item with an updated one having correct metadata + artwork
                val currentMediaItem = player.currentMediaItem
                // If no item is loaded, the update is simply dropped.
                if (currentMediaItem != null) {
                    val updatedMediaItem = currentMediaItem.buildUpon()
                        .setMediaMetadata(newMetadata)
                        .build()
                    
                    // imageBytes is only used for this log line; any artwork has to arrive inside
                    // newMetadata.
                    Log.d("PlaybackService", "Updating MediaItem with artwork data: ${imageBytes?.size ?: 0} bytes")
                    // Index 0 is used because the playlist only ever holds the single stream item,
                    // and buildUpon keeps its URI and media ID.
                    player.replaceMediaItem(0, updatedMediaItem)
                }
            }
        }

        // Set up the initial static radio media item
        val initialMediaItem = createRadioMediaItem(
            title = "Radio Arenteiro",
            artist = "En Directo",
            artworkData = null
        )

        player.setMediaItem(initialMediaItem)
        player.prepare()
        player.playWhenReady = true

        val callback = object : MediaLibrarySession.Callback {
            override fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                params: MediaLibraryService.LibraryParams?
            ): ListenableFuture<LibraryResult<MediaItem>> {
                val rootMetadata = MediaMetadata.Builder()
                    .setTitle("Radio Arenteiro")
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setFolderType(MediaMetadata.FOLDER_TYPE_TITLES)
                    .build()

                val rootItem = MediaItem.Builder()
                    .setMediaId("node_root")
                    .setMediaMetadata(rootMetadata)
                    .build()

                // The root is returned for any params, and the params are echoed back in the
                // result.
                return Futures.immediateFuture(LibraryResult.ofItem(rootItem, params))
            }

            override fun onGetChildren(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: MediaLibraryService.LibraryParams?
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
                // Only "node_root" has children; page and pageSize are ignored, so every page
                // yields the same single item, and any other parent ID gets
                // RESULT_ERROR_BAD_VALUE.
                if (parentId == "node_root") {
                    val item = createRadioMediaItem(
                        title = "Radio Arenteiro 107.6 FM",
                        artist = "Reproducir en directo",
                        artworkData = null
                    )
                    return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(item), params))
                }
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            }

            // Rebuild added items so they carry the stream URI and radio metadata
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: List<MediaItem>
            ): ListenableFuture<List<MediaItem>> {
                // Each incoming item's URI is discarded and replaced with the stream URI; a null
                // title or artist falls back to "Radio Arenteiro" or "En Directo".
                val updatedItems = mediaItems.map { item ->
                    createRadioMediaItem(
                        title = item.mediaMetadata.title?.toString() ?: "Radio Arenteiro",
                        artist = item.mediaMetadata.artist?.toString() ?: "En Directo",
                        artworkData = item.mediaMetadata.artworkData
                    )
                }
                return Futures.immediateFuture(updatedItems)
            }
        }

        mediaSession = MediaLibrarySession.Builder(this, player, callback).build()

        // Posting rather than calling directly runs the first fetch after onCreate returns, on the
        // main thread.
        handler.post(metadataUpdateRunnable)
    }

    /**
     * Media ID and URI are fixed, so items differ only in title, artist and artwork; passing null
     * artwork leaves none set.
     */
    private fun createRadioMediaItem(title: String, artist: String, artworkData: ByteArray?): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setDisplayTitle(title)
            .setArtist(artist)
            .setArtworkData(artworkData, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setFolderType(MediaMetadata.FOLDER_TYPE_NONE)
            .build()

        return MediaItem.Builder()
            .setMediaId(radioId)
            .setUri(streamUri)
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Returns null once onDestroy has cleared the session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    override fun onDestroy() {
        handler.removeCallbacks(metadataUpdateRunnable)
        // The player is released before the session, and only while a session exists; polling is
        // already stopped so no metadata swap reaches a released player.
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
