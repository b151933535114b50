/*
 * A no-argument action that calls the stored one-argument function with the opposite of the stored
 * boolean. For example, a value of true calls target with false, and every invocation passes that
 * same negated value.
 */
package com.vellenix.android;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class NegatedBooleanAction extends Lambda implements Function0 {
    final Function1 target;
    final boolean value;

    NegatedBooleanAction(Function1 target, boolean value) {
        super(0);
        this.target = target;
        this.value = value;
    }

    @Override
    public Object invoke() {
        invokeNegated();
        return Unit.INSTANCE;
    }

    public final void invokeNegated() {
        this.target.invoke(!this.value);
    }
}
