/*
 * Maps a Game to its cover string, as a function object.
 */
package com.vellenix.android

import com.vellenix.android.RetroGamesActivity.Game

internal object ItemNameSelector : (Game) -> String {
    override fun invoke(game: Game) = game.cover
}
