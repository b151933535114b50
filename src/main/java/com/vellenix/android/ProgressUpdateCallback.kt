/*
 * Forwards install progress to GamePlayerActivity's views on its main handler. The percentage is
 * clamped to 0–100 for both the bar and the label, so 130 shows as "100%". The status message goes
 * to the status text and, when present, to nativeSurface. Updates that run after the activity is
 * destroyed are ignored.
 */
package com.vellenix.android

import com.vellenix.android.LibretroCoreManager.InstallProgress

internal class ProgressUpdateCallback(private val activity: GamePlayerActivity) : (InstallProgress) -> Unit {
    override fun invoke(progress: InstallProgress) {
        activity.main.post {
            if (!activity.destroyed) {
                activity.progress.progress = progress.percent.coerceIn(0, 100)
                activity.percentView.text = "${progress.percent.coerceIn(0, 100)}%"
                activity.statusView.text = progress.message
                activity.nativeSurface?.setMessage(progress.message)
            }
        }
    }
}
