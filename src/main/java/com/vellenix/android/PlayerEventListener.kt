/*
 * Swaps a game preview from its poster to video. When playback is ready, the poster is hidden and
 * the player view is shown. On a playback error, both views and the shared player box go to
 * RetroGamesActivity.bindPosterView and then attachPlayer.
 */
package com.vellenix.android

import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlin.jvm.internal.Ref.ObjectRef

class PlayerEventListener internal constructor(
    private val posterView: RoundedPosterImageView,
    private val playerView: PlayerView,
    private val playerHolder: ObjectRef<ExoPlayer?>,
    private val activity: RetroGamesActivity
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        RetroGamesActivity.bindPosterView(playerView, posterView)
        RetroGamesActivity.attachPlayer(playerHolder, playerView, activity)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Buffering, idle and ended states change nothing, so the poster stays visible until
        // playback first becomes ready.
        if (state == Player.STATE_READY) {
            posterView.visibility = View.GONE
            playerView.visibility = View.VISIBLE
        }
    }
}
