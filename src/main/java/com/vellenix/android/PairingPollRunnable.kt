package com.vellenix.android

import android.os.Handler
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread

/**
 * Polls the pairing code shown in the reseller dialog. LoginActivity posts it 2 s after the dialog
 * appears and removes it on dismiss. Each run asks the panel off the main thread and answers on
 * the handler: once the reseller has claimed the code the dialog closes and the panel polling
 * picks up the credentials the reseller assigned to this MAC, which completes the login.
 */
internal class PairingPollRunnable(
    private val dialog: AlertDialog,
    private val activity: LoginActivity,
    private val mac: String,
    private val pairing: PairingClient.Pairing,
    private val handler: Handler
) : Runnable {
    /**
     * The dialog tells the user the code is valid for 10 minutes; polling stops after that.
     */
    private val deadline = SystemClock.elapsedRealtime() + 10 * 60 * 1000L

    override fun run() {
        if (!isActive()) return
        thread(name = "pairing-poll") {
            val status = PairingClient.INSTANCE.getPairingStatus(activity.applicationContext, mac, pairing.code)
            handler.post { onStatus(status) }
        }
    }

    /**
     * A null status (no answer) is retried like a pending one. An expired code, by the panel or by
     * the clock, ends the polling and says so in the dialog.
     */
    private fun onStatus(status: PairingClient.Pairing?) {
        if (!isActive()) return
        if (status != null && (status.isClaimed || status.status == "claimed")) {
            dialog.dismiss()
            activity.startPanelPolling(mac)
            return
        }
        if (status?.status == "expired" || SystemClock.elapsedRealtime() >= deadline) {
            dialog.setMessage(status?.message?.takeIf { it.isNotBlank() } ?: "Código expirado. Gere um novo código.")
            return
        }
        handler.postDelayed(this, 3000L)
    }

    private fun isActive(): Boolean =
        dialog.isShowing && !activity.isFinishing && !activity.isDestroyed
}
