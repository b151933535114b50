package com.vellenix.android

import java.util.Locale
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Manual login, run on its own thread by LoginActivity.onLoginClicked. The panel's auth route gives
 * the DNS list, the typed user and password are then probed on those servers, and the first one
 * that accepts them completes the login. When none does, a pending trial login is retried, or the
 * screen stays on login with the error.
 */
internal class LoginTask(
    private val activity: LoginActivity,
    private val username: String,
    private val password: String,
    private val mac: String
) : () -> Unit {
    override fun invoke() {
        val panel = try {
            fetchPanelAccount()
        } catch (e: Exception) {
            null
        }
        if (panel == null) {
            fail("Erro de conexão")
            return
        }

        val dnsList = activity.extractDnsList(panel)
        if (dnsList.isEmpty()) {
            fail(firstNonBlank(panel.optString("message"), panel.optString("mensagem")).ifBlank { "Nenhum DNS disponível no painel." })
            return
        }

        // Blocks this thread until one probe wins or all of them fail.
        val server = activity.resolveXtreamServer(dnsList, username, password)
        if (server == null) {
            fail("Usuário, senha ou DNS inválido.")
            return
        }

        // The panel's account fields are optional; missing ones are saved as "" or 0.
        val vencimento = firstNonBlank(panel.optString("vencimento"), panel.optString("expiration"))
        val nome = firstNonBlank(panel.optString("nome_cliente"), panel.optString("nome"))
        val whatsapp = panel.optString("whatsapp").trim()
        val revendedorId = panel.optString("revendedor_id").trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
        val logoUrl = panel.optString("logo_url").trim()
        val sessionToken = panel.optString("session_token").trim()
        activity.runOnUiThread {
            activity.completeLogin(
                mac = mac,
                dns = server,
                username = username,
                password = password,
                dnsList = dnsList,
                vencimento = vencimento,
                nome = nome,
                whatsapp = whatsapp,
                fromPanel = false,
                revendedorId = revendedorId,
                logoUrl = logoUrl,
                sessionToken = sessionToken
            )
        }
    }

    /**
     * Posts the MAC as the other auth.php callers do: hex digits only, upper-cased. A body that is
     * not a JSON object reads as an empty object, which has no DNS; a network error throws.
     */
    private fun fetchPanelAccount(): JSONObject {
        val normalizedMac = mac.replace(Regex("[^A-Fa-f0-9]"), "").uppercase(Locale.ROOT)
        val formBody = FormBody.Builder()
            .add("mac", normalizedMac)
            .build()
        val request = Request.Builder()
            .url(activity.getUserAgentKey())
            .post(formBody)
            .build()
        NetworkClient.INSTANCE.client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty().removePrefix("\uFEFF").trim()
            if (!body.startsWith("{")) return JSONObject()
            return try {
                JSONObject(body)
            } catch (e: Exception) {
                JSONObject()
            }
        }
    }

    /**
     * A trial login that still has retries left is sent again instead of showing the error. The
     * controls come back with the message, as after a failed trial request.
     */
    private fun fail(message: String) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            if (activity.trialRetryAllowed && activity.retryTrialLogin()) return@runOnUiThread
            activity.enableLoginControls()
            activity.textStatus.text = message
        }
    }

    private fun firstNonBlank(vararg values: String?): String =
        values.map { it?.trim().orEmpty() }.firstOrNull { it.isNotBlank() && !it.equals("null", true) }.orEmpty()
}
