package com.vellenix.android

import org.json.JSONObject

/**
 * First panel lookup of the device, run on its own thread by LoginActivity.startMacLookup next to
 * the panel polling. The polling handles the login itself (credentials, status text, block
 * screen); this only takes the screen's extras from the answer: the support contact, the panel's
 * note and whether the free trial may be offered or started on its own.
 */
internal class MacLookupTask(
    private val mac: String,
    private val activity: LoginActivity
) : () -> Unit {
    override fun invoke() {
        val result = try {
            MacPanelClient.INSTANCE.lookup(activity, mac)
        } catch (e: Exception) {
            null
        } ?: return
        val raw = result.raw ?: JSONObject()

        val contact = result.whatsapp.orEmpty().trim()
        // Flags missing from the answer leave the screen's defaults: trial offered, no auto trial.
        val trialFlag = readFlag(raw, "trial_available")
        val autoTrialFlag = readFlag(raw, "auto_trial")
        // Only an answer without usable credentials and without a block may start the auto trial;
        // otherwise the polling is about to log in or show the block.
        val waitingForPanel = result.status != "ok" && !result.isBlocked

        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            if (contact.isNotBlank()) activity.supportContact = contact
            if (result.status != "ok") activity.pendingNote = result.message.orEmpty().trim()
            trialFlag?.let { activity.trialAvailable = it }
            autoTrialFlag?.let { activity.autoTrialAllowed = it }
            if (!activity.trialAvailable) activity.btnTestarGratis.isEnabled = false
            activity.refreshWhatsAppButton()
            if (waitingForPanel) activity.maybeAutoTrial()
        }
    }

    /**
     * true or 1 count as on, anything else as off; null means the key is absent.
     */
    private fun readFlag(json: JSONObject, key: String): Boolean? =
        if (!json.has(key) || json.isNull(key)) null else json.opt(key).toString().trim() in setOf("true", "1")
}
