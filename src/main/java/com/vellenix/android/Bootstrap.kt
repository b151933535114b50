package com.vellenix.android

import android.app.Application

/**
 * Starts the background work of the app at launch. Each step has its own try, as in TheFullApp,
 * so one failure skips neither the others nor the start.
 */
object Bootstrap {
    fun start(app: Application) {
        try {
            // A device the panel blocks gets the block screen; changed rules are loaded again.
            RulesSyncManager.setCallbacks(
                { MacPanelClient.INSTANCE.showBlockScreen(app, "Acesso bloqueado", null) },
                { ContentAccessManager.INSTANCE.ensureLoaded(app) }
            )
            RulesSyncManager.INSTANCE.start(app)
        } catch (ignored: Throwable) {
        }
        try {
            ContentAccessManager.INSTANCE.ensureLoaded(app)
        } catch (ignored: Throwable) {
        }
        try {
            ImagePreloader.INSTANCE.scheduleRefresh(app, false)
        } catch (ignored: Throwable) {
        }
    }
}
