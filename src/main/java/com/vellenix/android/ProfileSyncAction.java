/*
 * Submits the user's name and WhatsApp number to ProfileSync for this device, stores the returned
 * contact in UserDatabase, and reports the outcome. runSync calls submitProfile on whatever thread
 * invokes it. It switches to the UI thread only for the toast and the optional refresh of the
 * profile detail.
 */
package com.vellenix.android;

import android.widget.Toast;

import java.util.Map;

import kotlin.text.StringsKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ProfileSyncAction extends Lambda implements Function0 {
    final Map map;
    final ConfigActivity activity;
    final String name;
    final String whatsapp;

    ProfileSyncAction(Map map, ConfigActivity activity, String name, String whatsapp) {
        super(0);
        this.map = map;
        this.activity = activity;
        this.name = name;
        this.whatsapp = whatsapp;
    }

    /**
     * The toast reflects only whether submitProfile returned a profile. The detail view is
     * refreshed only when it is visible and titled "Perfil".
     */
    private static final void showSyncResult(ConfigActivity activity, ProfileSync.Profile profile) {
        Toast.makeText(activity,
                profile != null ? "Perfil sincronizado" : "Não foi possível salvar no painel",
                Toast.LENGTH_SHORT).show();
        if (ConfigActivity.isDetailVisible(activity)
                && Intrinsics.areEqual(ConfigActivity.getDetailTitle(activity), "Perfil")) {
            ConfigActivity.refreshProfileDetail(activity);
        }
    }

    @Override
    public Object invoke() {
        runSync();
        return Unit.INSTANCE;
    }

    public final void runSync() {
        Map profileData = this.map;
        String mac;
        // The MAC is taken from the map when there is one. A null map, a missing key or a blank
        // value all fall back to the device id below.
        if (profileData != null) {
            mac = (String) profileData.get("mac");
        } else {
            mac = null;
        }

        if (mac == null) {
            mac = "";
        }

        String deviceMac = StringsKt.isBlank(mac)
                ? DeviceMacId.getDeviceId(this.activity.getApplicationContext())
                : mac;
        ProfileSync.Profile profile = ProfileSync.instance.submitProfile(
                this.activity.getApplicationContext(),
                deviceMac,
                this.name,
                this.whatsapp,
                null,
                false
        );
        // The local contact is updated only after a successful submit. A failure while saving is
        // caught, so the result toast is still shown.
        if (profile != null) {
            try {
                UserDatabase database = new UserDatabase(this.activity.getApplicationContext());
                database.updateContact(profile.getName(), profile.getWhatsapp());
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }

        // profile is effectively final here, so the UI-thread lambda reports exactly the result of
        // this run.
        this.activity.runOnUiThread(() -> showSyncResult(activity, profile));
    }
}
