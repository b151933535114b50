/*
 * Runs a Callable as a RunnableFuture by wrapping it in an inner m_2 task, whose callbacks send
 * the call's result to ac and a thrown error to ad. A Runnable plus a fixed result is turned into
 * a Callable with Executors.callable, so both factories share one path. The volatile field i holds
 * the task only until run or n has finished, and z reports it while it is still held.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableFuture;

class x_2 extends e_2.a_2 implements RunnableFuture {
    /**
     * Becomes null once the task has run or n has run, so the Callable is not kept after
     * completion and a later run does nothing.
     */
    private volatile m_2 i;

    x_2(Callable callable) {
        this.i = new x_2.a_2(callable);
    }

    static x_2 ag(Runnable runnable, Object result) {
        return new x_2(Executors.callable(runnable, result));
    }

    static x_2 ah(Callable callable) {
        return new x_2(callable);
    }

    @Override
    protected void n() {
        super.n();
        if (af()) {
            m_2 task = this.i;
            if (task != null) {
                task.c();
            }
        }
        // Cleared even when af() is false, so a future finished by n never runs its task later.
        this.i = null;
    }

    @Override
    public void run() {
        m_2 task = this.i;
        if (task != null) {
            task.run();
        }
        this.i = null;
    }

    @Override
    protected String z() {
        m_2 task = this.i;
        if (task != null) {
            return "task=[" + task + "]";
        }
        return super.z();
    }

    /**
     * Connects the m_2 task to its outer future: a routes a failure to ad, b routes a result to
     * ac, d asks the outer future's isDone, e performs the call, and f supplies the text shown by
     * z.
     */
    private final class a_2 extends m_2 {
        private final Callable d;

        a_2(Callable callable) {
            this.d = (Callable) U0.l_2.j(callable);
        }

        @Override
        void a(Throwable error) {
            x_2.this.ad(error);
        }

        @Override
        void b(Object result) {
            x_2.this.ac(result);
        }

        @Override
        final boolean d() {
            return x_2.this.isDone();
        }

        @Override
        Object e() throws Exception {
            return this.d.call();
        }

        @Override
        String f() {
            return this.d.toString();
        }
    }
}
