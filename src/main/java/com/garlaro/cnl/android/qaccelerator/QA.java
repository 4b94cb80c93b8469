/*
 * Static logging facade over android.util.Log: each d, e, i, v, w call and its x variant checks
 * the all-logging flag, then captures the timestamp, the caller's stack and the current heap
 * percentage on the calling thread and hands the rest to a cached thread pool. On the pool thread,
 * sLog finds the first frame outside QA, shortens its class name to a tag and writes a line
 * through nativeLog, unless native logging is disabled at that moment. init stores both flags and
 * chains a handler in front of the previous default uncaught-exception handler; the log calls also
 * work without it, with both flags false.
 */
package com.garlaro.cnl.android.qaccelerator;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class QA {

    /**
     * Default for both flags in init(Context), so by default nothing is disabled.
     */
    private static final boolean DISABLE_LOGGING = false;

    private static final String UNCAUGHT_EXCEPTION_DISCLAIMER = "Fatal error - exception has not been caught.";

    /**
     * Guards init so only the first call installs the handler and sets the flags; later calls,
     * with any flags, change nothing.
     */
    private static boolean sInitialized;
    /**
     * Handler that was the default before init; fatal exceptions are passed on to it after logging
     * so the platform's usual crash handling still runs.
     */
    private static Thread.UncaughtExceptionHandler sSystemExceptionHandler;

    /**
     * Read on pool threads at send time, so a change through setDisableNativeLogging also affects
     * entries already queued.
     */
    private static boolean sDisableNativeLogging;
    /**
     * Checked at each public entry point before any work, so a disabled call costs only this test.
     */
    private static boolean sDisableLogging;

    /**
     * Shared by all entry points; each log entry runs as its own task on a pooled thread, with
     * threads created as needed.
     */
    private static Executor sExecutor = Executors.newCachedThreadPool();

    /**
     * Reports a fatal throwable as ERROR through e(), then passes it on to the saved system handler.
     * When all logging is disabled, the ERROR entry is dropped.
     */
    private static Thread.UncaughtExceptionHandler sUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            e(UNCAUGHT_EXCEPTION_DISCLAIMER, throwable);
            if (sSystemExceptionHandler != null) {
                sSystemExceptionHandler.uncaughtException(thread, throwable);
            }
        }
    };

    /**
     * In this file DEVICE_STATE and PERMISSION_MISSING are produced only by logDeviceState and
     * logPermissionMissing; the other five map to the matching Log level.
     */
    protected enum LogType {
        DEBUG, ERROR, INFO, VERBOSE, WARNING, DEVICE_STATE, PERMISSION_MISSING
    }

    /*
     * Initialization
     */

    public static void init(Context context) {
        init(context, DISABLE_LOGGING, DISABLE_LOGGING);
    }

    public static void init(Context context, boolean disableAllLogging) {
        init(context, disableAllLogging, disableAllLogging);
    }

    /**
     * Without the sInitialized guard, a second call would save QA's own handler as the system
     * handler, and the uncaught handler would then call itself.
     */
    public static void init(final Context context, boolean disableNativeLogging, boolean disableAllLogging) {

        if (!sInitialized) {
            sDisableLogging = disableAllLogging;
            sDisableNativeLogging = disableNativeLogging;

            sSystemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(sUncaughtExceptionHandler);

            sInitialized = true;
        }
    }

    /*
     * Log calls
     */

    public static void d() {
        if (!sDisableLogging) {
            d(null, null);
        }
    }

    public static void d(String message) {
        if (!sDisableLogging) {
            d(message, null);
        }
    }

    public static void d(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.DEBUG, throwable, true);
        }
    }

    public static void e() {
        if (!sDisableLogging) {
            e(null, null);
        }
    }

    public static void e(String message) {
        if (!sDisableLogging) {
            e(message, null);
        }
    }

    public static void e(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.ERROR, throwable, true);
        }
    }

    public static void i() {
        if (!sDisableLogging) {
            i(null, null);
        }
    }

    public static void i(String message) {
        if (!sDisableLogging) {
            i(message, null);
        }
    }

    public static void i(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.INFO, throwable, true);
        }
    }

    public static void v() {
        if (!sDisableLogging) {
            v(null, null);
        }
    }

    public static void v(String message) {
        if (!sDisableLogging) {
            v(message, null);
        }
    }

    public static void v(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.VERBOSE, throwable, true);
        }
    }

    public static void w() {
        if (!sDisableLogging) {
            w(null, null);
        }
    }

    public static void w(String message) {
        if (!sDisableLogging) {
            w(message, null);
        }
    }

    public static void w(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.WARNING, throwable, true);
        }
    }

    /**
     * The x variants differ from d, e, i, v and w only in passing false as the last argument to
     * log.
     */
    public static void dx() {
        if (!sDisableLogging) {
            dx(null, null);
        }
    }

    public static void dx(String message) {
        if (!sDisableLogging) {
            dx(message, null);
        }
    }

    public static void dx(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.DEBUG, throwable, false);
        }
    }

    public static void ex() {
        if (!sDisableLogging) {
            ex(null, null);
        }
    }

    public static void ex(String message) {
        if (!sDisableLogging) {
            ex(message, null);
        }
    }

    public static void ex(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.ERROR, throwable, false);
        }
    }

    public static void ix() {
        if (!sDisableLogging) {
            ix(null, null);
        }
    }

    public static void ix(String message) {
        if (!sDisableLogging) {
            ix(message, null);
        }
    }

    public static void ix(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.INFO, throwable, false);
        }
    }

    public static void vx() {
        if (!sDisableLogging) {
            vx(null, null);
        }
    }

    public static void vx(String message) {
        if (!sDisableLogging) {
            vx(message, null);
        }
    }

    public static void vx(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.VERBOSE, throwable, false);
        }
    }

    public static void wx() {
        if (!sDisableLogging) {
            wx(null, null);
        }
    }

    public static void wx(String message) {
        if (!sDisableLogging) {
            wx(message, null);
        }
    }

    public static void wx(String message, Throwable throwable) {
        if (!sDisableLogging) {
            log(message, LogType.WARNING, throwable, false);
        }
    }

    /**
     * The timestamp is taken at call time; the pool thread writes the name as the tag and the
     * state as the message at VERBOSE level.
     */
    public static void logDeviceState(final String name, final String state) {
        if (!sDisableLogging) {
            final long timeStamp = System.currentTimeMillis();
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    sLogDeviceState(name, state, timeStamp);
                }
            });
        }
    }

    /**
     * Written at VERBOSE with the tag PERMISSION_MISSING and the permission name as the message.
     */
    public static void logPermissionMissing(final String permissionName) {
        if (!sDisableLogging) {
            final long timeStamp = System.currentTimeMillis();
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    sLogPermissionMissing(permissionName, timeStamp);
                }
            });
        }
    }

    /*
     * Logic - preparation after log call
     */

    private static void log(final String message, final LogType logType, final Throwable throwable, final boolean enableNetworkLog) {

        final long timeStamp = System.currentTimeMillis();
        // The stack must be captured here on the calling thread; on the pool thread the user's
        // frames would be absent and sLog could not find the caller.
        final StackTraceElement[] stes = Thread.currentThread().getStackTrace();

        final Runtime runtime = Runtime.getRuntime();
        // Percent of the maximum heap in use, computed in long before the cast: with 48 MB used of
        // a 256 MB max, 48*100/256 gives 18 after integer division. Multiplying before dividing
        // keeps small ratios from truncating to 0.
        final int heapUsage = (int) ((runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory());

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sLog(message, stes, heapUsage, timeStamp, logType, throwable, enableNetworkLog);
            }
        });
    }

    /*
     * Getters
     */

    protected static Thread.UncaughtExceptionHandler getSystemUncaughtExceptionHandler() {
        return sSystemExceptionHandler;
    }

    /*
     * Setters
     */

    protected static void setDisableNativeLogging(boolean disableNativeLogging) {
        // Takes effect for tasks still queued, since sLog and the other senders read the flag when
        // they run.
        sDisableNativeLogging = disableNativeLogging;
    }

    /*
     * Logic - sending logs
     */

    private static void sLogDeviceState(String name, String state, long timestmap) {

        if (!sDisableNativeLogging) {
            nativeLog(LogType.DEVICE_STATE, name, state, null);
        }

    }

    private static void sLogPermissionMissing(String permisionName, long timestamp) {

        if (!sDisableNativeLogging) {
            nativeLog(LogType.PERMISSION_MISSING, LogType.PERMISSION_MISSING.name(), permisionName, null);
        }

    }

    private static void sLog(final String message, StackTraceElement[] stes, int heapUsage, long timestamp, LogType type, Throwable throwable, boolean enableNetworkLog) {

        // Checked again here because the flag may have changed between queuing the task and
        // running it.
        if (sDisableNativeLogging) {
            return;
        }

        int i;
        final int length = stes.length;

        StackTraceElement ste = null;

        // Skip frames up to the first QA frame, then past all QA frames to reach the caller
        for (i = 0; i < length; i++) {
            ste = stes[i];
            if (ste.getClassName().equals(QA.class.getName())) {
                break;
            }
        }

        // Stops at the first frame after the QA block, which is the code that called the public
        // log method.
        for (; i < length; i++) {
            ste = stes[i];
            if (!ste.getClassName().equals(QA.class.getName())) {
                break;
            }
        }

        // Returns without writing when the stack is empty, no frame belongs to QA, or the stack
        // ends inside QA, leaving i at length.
        if (ste == null || i >= length) {
            return;
        }

        final StackTraceElement stackTraceElement = stes[i];
        final String fullClassName = stackTraceElement.getClassName();
        // Keeps the simple name for the tag: com.example.MainActivity gives MainActivity, and a
        // name without a dot stays whole since lastIndexOf returns -1.
        final String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);

        if (!sDisableNativeLogging) {
            // Method onCreate at 18% heap with message hi becomes "onCreate [18% mem] : hi"; a
            // null message leaves "onCreate [18% mem] " with its trailing space.
            nativeLog(type, className, stackTraceElement.getMethodName() + " [" + heapUsage + "% mem] " + (message != null ? ": " + message : ""), throwable);
        }
    }

    /*
     * Logic - Native logs
     */

    private static void nativeLog(LogType type, String tag, String message, Throwable throwable) {

        // Tag and message are passed straight through; every LogType outside the five standard
        // levels, and the default branch, go to Log.v.
        switch (type) {
            case DEBUG:
                Log.d(tag, message, throwable);
                break;
            case ERROR:
                Log.e(tag, message, throwable);
                break;
            case INFO:
                Log.i(tag, message, throwable);
                break;
            case VERBOSE:
                Log.v(tag, message, throwable);
                break;
            case WARNING:
                Log.w(tag, message, throwable);
                break;
            case DEVICE_STATE:
                Log.v(tag, message, throwable);
                break;
            case PERMISSION_MISSING:
                Log.v(tag, message, throwable);
                break;
            default:
                Log.v(tag, message, throwable);
                break;

        }
    }
}
