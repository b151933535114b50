/*
 * Background sync that reconciles the stored user with what the panel reports for its MAC.
 * MacPanelClient.syncMacPanel starts it on a named thread. It loads the stored user, runs a
 * blocking lookup, saves branding and profile, then walks a fixed order of checks where the first
 * match ends the run: forced logout, expiry, inactive, any non-ok status, blocks, and finally
 * server activation and a user update. Every exception is swallowed, so a failed sync leaves local
 * data as it was.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import android.content.Context;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MacSyncTask extends Lambda implements Function0 {
    final Context context;

    MacSyncTask(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public Object invoke() {
        invokeBody();
        return Unit.INSTANCE;
    }

    public final void invokeBody() {
        Map user = null;
        try {
            user = new UserDatabase(this.context).loadUser();
        } catch (Exception ignored) {
        }

        // With no stored user, or if loading it failed, the task ends without any request.
        if (user == null) {
            return;
        }

        try {
            String mac = (String) user.get("mac");
            String macStr = StringsKt.trim(mac != null ? mac : "").toString();
            if (StringsKt.isBlank(macStr)) {
                return;
            }

            MacPanelClient panelClient = MacPanelClient.INSTANCE;
            MacPanelClient.LookupResult lookup = panelClient.lookup(this.context, macStr);
            if (lookup == null) {
                return;
            }

            // Written for every lookup that returned a result, before the checks below decide the
            // outcome.
            BrandingStore.INSTANCE.saveBranding(this.context, lookup.getRevendedorId(), lookup.getLogoUrl());
            ProfileSync.instance.storeProfile(this.context, macStr, lookup.getNome(), lookup.getWhatsapp(), lookup.getProfileImageUrl(), lookup.getProfileUpdatedAt());

            // Any one of these forces a logout: a logout or force-login flag, status
            // not_registered, or a waiting status with a pending MAC and no credentials on the
            // panel.
            boolean shouldForceLogout = lookup.isLogout()
                    || lookup.isForceLogin()
                    || Intrinsics.areEqual(lookup.getStatus(), "not_registered")
                    || (Intrinsics.areEqual(lookup.getStatus(), "waiting") && lookup.isMacPending() && !lookup.isMacHasCredentials());

            if (shouldForceLogout) {
                String message = lookup.getMessage();
                // Blank panel text falls back to fixed defaults: this message and the reason
                // panel_session_invalid.
                if (StringsKt.isBlank(message)) {
                    message = "Sua conta foi removida ou as credenciais foram apagadas no painel.";
                }
                String reason = lookup.getReason();
                if (StringsKt.isBlank(reason)) {
                    reason = "panel_session_invalid";
                }
                panelClient.logoutToLogin(this.context, message, reason);
                return;
            }

            // Checked before the status test, so an expired block logs out even when the status is
            // not ok.
            if (lookup.isBlocked() && Intrinsics.areEqual(lookup.getBlockReason(), "expired")) {
                panelClient.logoutToLogin(this.context, "Conta vencida. Faça login novamente.", "expired");
                return;
            }

            if (Intrinsics.areEqual(lookup.getStatus(), "inactive")) {
                panelClient.showBlockScreen(this.context, "Sua conta não está mais ativa no painel.", lookup.getRaw());
                return;
            }

            // Remaining non-ok statuses, such as waiting without a pending MAC, end the run
            // without changing anything.
            if (!Intrinsics.areEqual(lookup.getStatus(), "ok")) {
                return;
            }

            // The fixed message here is only a fallback, because showBlockScreen prefers
            // block_message from the raw reply.
            if (lookup.isBlocked() && (Intrinsics.areEqual(lookup.getBlockReason(), "mobile_blocked") || Intrinsics.areEqual(lookup.getBlockReason(), "inactive"))) {
                panelClient.showBlockScreen(this.context, "Acesso por celular bloqueado pelo painel.", lookup.getRaw());
                return;
            }

            // Any other block reason, for example tv_blocked, takes its text from block_message or
            // the default below.
            if (lookup.isBlocked()) {
                Context ctx = this.context;
                JSONObject raw = lookup.getRaw();
                String message = "Aplicativo temporariamente indisponível.";
                if (raw != null) {
                    String blockMessage = raw.optString("block_message");
                    if (blockMessage != null && !StringsKt.isBlank(blockMessage)) {
                        message = blockMessage;
                    }
                }
                panelClient.showBlockScreen(ctx, message, lookup.getRaw());
                return;
            }

            // Without a server list the single legacy credentials become the only server
            List defaultServers = !StringsKt.isBlank(lookup.getDns()) && !StringsKt.isBlank(lookup.getUsername()) && !StringsKt.isBlank(lookup.getPassword()) ?
                    CollectionsKt.listOf(new MultiServerManager.ServerProfile(
                            "legacy_" + StringsKt.take(MacPanelClient.access$md5(panelClient, lookup.getDns() + "|" + lookup.getUsername()), 20),
                            "Servidor principal",
                            lookup.getDns(),
                            lookup.getUsername(),
                            lookup.getPassword(),
                            true,
                            0L
                    )) :
                    CollectionsKt.emptyList();

            // The panel's own server list wins when non-empty. The fallback profile's id is
            // legacy_ plus the first 20 hex characters of the MD5 of dns|username, so the same
            // pair always yields the same id.
            List serverList = lookup.getServers().isEmpty() ? defaultServers : lookup.getServers();
            MultiServerManager.ServerProfile activeServer = MultiServerManager.INSTANCE.chooseAndActivate(this.context, serverList);
            // A null activation, for instance from an empty list, stops here before the stored
            // user is touched.
            if (activeServer == null) {
                return;
            }

            String currentVenc = (String) user.get("vencimento");
            String currentVencimento = StringsKt.trim(currentVenc != null ? currentVenc : "").toString();
            String newVencimento = StringsKt.trim(lookup.getVencimento()).toString();

            // The user row is rewritten only when a non-blank panel value for vencimento, nome or
            // whatsapp differs from the stored one. A change in the active server's credentials
            // alone does not trigger a save.
            boolean shouldSaveUser = false;
            if (!StringsKt.isBlank(newVencimento) && !Intrinsics.areEqual(newVencimento, currentVencimento)) shouldSaveUser = true;
            if (!StringsKt.isBlank(lookup.getNome()) && !Intrinsics.areEqual(lookup.getNome(), user.get("nome_cliente"))) shouldSaveUser = true;
            if (!StringsKt.isBlank(lookup.getWhatsapp()) && !Intrinsics.areEqual(lookup.getWhatsapp(), user.get("whatsapp"))) shouldSaveUser = true;

            if (shouldSaveUser) {
                // The row takes the active server's dns and login, and each blank panel field
                // keeps the stored value, so a blank whatsapp leaves the saved number in place.
                new UserDatabase(this.context).saveUser(
                        macStr,
                        activeServer.getDns(),
                        activeServer.getUsername(),
                        activeServer.getPassword(),
                        StringsKt.isBlank(newVencimento) ? currentVencimento : newVencimento,
                        StringsKt.isBlank(lookup.getNome()) ? (user.get("nome_cliente") != null ? (String) user.get("nome_cliente") : "") : lookup.getNome(),
                        StringsKt.isBlank(lookup.getWhatsapp()) ? (user.get("whatsapp") != null ? (String) user.get("whatsapp") : "") : lookup.getWhatsapp()
                );
            }
        } catch (Exception ignored) {
        }
    }
}
