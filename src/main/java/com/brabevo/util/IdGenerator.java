/*
 * Hands out sequential int ids from a process-wide atomic counter, starting at 0; concurrent
 * callers never get the same value until the counter wraps past Integer.MAX_VALUE.
 */
package com.brabevo.util;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {


    private static final AtomicInteger counter = new AtomicInteger();

    public static int nextId() {
        return counter.getAndIncrement();
    }
}
