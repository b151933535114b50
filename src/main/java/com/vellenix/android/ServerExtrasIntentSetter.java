/*
 * One-argument function object that writes a server generation and namespace into an Intent as the
 * "server_generation" and "server_namespace" extras. SplashActivity passes it to
 * M3UCacheService.Companion.start.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ServerExtrasIntentSetter extends Lambda implements Function1 {
    final long generation;
    final String namespace;

    ServerExtrasIntentSetter(long generation, String namespace) {
        super(1);
        this.generation = generation;
        this.namespace = namespace;
    }

    public final void putExtras(Intent intent) {
        intent.putExtra("server_generation", this.generation);
        intent.putExtra("server_namespace", this.namespace);
    }

    @Override
    public Object invoke(Object object) {
        putExtras((Intent) object);
        return Unit.INSTANCE;
    }
}
