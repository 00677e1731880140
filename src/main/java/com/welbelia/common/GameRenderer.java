/*
 * Moves events onto the main thread: each runnable, or named event, is posted to a main-looper
 * handler, so GameEngine.raiseEvent runs there later, in posting order.
 */
package com.welbelia.common;

import android.os.Handler;
import android.os.Looper;

import com.welbelia.engine.GameEngine;

import java.util.Arrays;

public class GameRenderer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void threadSafeRaiseEvent(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void threadSafeRaiseEvent(final String name, String[] args, int numArgs) {
        // Keeps only the first numArgs entries, so {"a","b","unused"} with 2 gives {"a","b"}; a
        // null array gives none, whatever numArgs is.
        final String[] eventArgs = args == null ? new String[0] : Arrays.copyOf(args, numArgs);
        threadSafeRaiseEvent(new Runnable() {
            @Override
            public void run() {
                GameEngine.raiseEvent(name, eventArgs);
            }
        });
    }
}
