package com.google.common.util.concurrent;

/**
 * Holds only a static helper; the class itself carries no state.
 */
abstract class u_2
{
    // Restores the thread's interrupt flag when the failure is an InterruptedException.
    static void a(Throwable failure) {
        U0.l_2.j(failure);
        if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
    }
}
