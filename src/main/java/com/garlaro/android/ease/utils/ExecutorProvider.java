package com.garlaro.android.ease.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands out one shared single-thread executor; callers bind and unbind so it can be shut down when
 * unused.
 */
public class ExecutorProvider {

    private static ExecutorService sExecutorService;

    /**
     * Number of bound instances; the executor service is shut down once it drops to zero,
     * so it does not exist forever in background
     */
    private static int sBoundInstancesCount;

    public static void bindInstance() {
        ++sBoundInstancesCount;
    }

    public static void unbindInstance() {
        --sBoundInstancesCount;

        // The count is clamped at zero, so extra unbinds cannot leave it negative.
        if (sBoundInstancesCount <= 0) {
            sBoundInstancesCount = 0;

            if (sExecutorService != null) {
                sExecutorService.shutdown();
            }
        }
    }

    public static Executor getExecutor() {
        // A shut-down executor is replaced by a new one, so getExecutor works again after every
        // binder has left.
        if (sExecutorService == null || sExecutorService.isShutdown()) {
            sExecutorService = Executors.newSingleThreadExecutor();
        }

        return sExecutorService;
    }
}
