/*
 * Fills an Intent with extras for a manual update started from the settings screen. It puts the
 * server generation and namespace and, when a saved server profile exists, its DNS, username and
 * password. It then adds the manual_update flag and a fixed reason. It is a Function1 so callers
 * can pass it wherever an intent-configuring function is expected.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class ManualUpdateIntentSetter extends Lambda implements Function1 {
    final long serverGeneration;
    final String namespace;
    final MultiServerManager.ServerProfile server;

    /**
     * Every field is final and set once, so later invokes read fixed values.
     */
    ManualUpdateIntentSetter(long generation, String namespace, MultiServerManager.ServerProfile server) {
        super(1);
        this.serverGeneration = generation;
        this.namespace = namespace;
        this.server = server;
    }

    public final void putManualUpdateExtras(Intent intent) {
        intent.putExtra("server_generation", this.serverGeneration);
        intent.putExtra("server_namespace", this.namespace);
        MultiServerManager.ServerProfile savedServer = this.server;
        // Without a profile, the saved_* extras are left out rather than set to null.
        if (savedServer != null) {
            intent.putExtra("saved_dns", savedServer.getDns());
            intent.putExtra("saved_user", savedServer.getUsername());
            intent.putExtra("saved_pass", savedServer.getPassword());
        }
        intent.putExtra("manual_update", true);
        intent.putExtra("update_reason", "settings_screen");
    }

    @Override
    public Object invoke(Object o) {
        putManualUpdateExtras((Intent) o);
        return Unit.INSTANCE;
    }
}
