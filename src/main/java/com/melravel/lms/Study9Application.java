package com.melravel.lms;

import android.app.Application;
import android.util.Log;

import com.melravel.lms.chat.DebugLogger;

/**
 * Sets up logging before anything else runs in the process.
 */
public final class Study9Application extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // A logger failure is logged and ignored, so startup continues.
        try {
            DebugLogger.INSTANCE.init(this);
        } catch (Exception e) {
            Log.e("Study9Application", "DebugLogger init failed", e);
        }

        // The previous handler is captured before it is replaced, so the normal crash handling
        // still runs afterwards.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handleUncaughtException(defaultHandler, thread, throwable));
    }

    private static final void handleUncaughtException(Thread.UncaughtExceptionHandler existingHandler, Thread thread, Throwable throwable) {
        // If the logger itself fails, the crash still reaches logcat.
        try {
            DebugLogger.INSTANCE.e("GlobalException", "Uncaught exception on thread " + thread.getName(), throwable);
        } catch (Exception e) {
            Log.e("GlobalException", "Uncaught exception", throwable);
        }
        if (existingHandler != null) {
            existingHandler.uncaughtException(thread, throwable);
        }
    }
}
