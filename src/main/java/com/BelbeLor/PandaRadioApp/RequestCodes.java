/*
 * One process-wide atomic counter: next() returns 1, 2, 3 and so on, and two threads never get the
 * same code until the int wraps.
 */
package com.BelbeLor.PandaRadioApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each time.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
