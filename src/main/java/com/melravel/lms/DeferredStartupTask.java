package com.melravel.lms;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Startup work chosen by kind: 0 hides the call overlay, 1 restores stored app locales on API 33
 * and above, and 2 queues kind 3 on a background thread.
 */
public final class DeferredStartupTask implements Runnable {
    public final int kind;
    public final Context context;

    public DeferredStartupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                IncomingCallOverlay.hideOverlay(this.context);
                return;
            case 1: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Context context = this.context;
                    ComponentName name = new ComponentName(context,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // Only done once, while the holder component is not yet enabled
                    if (context.getPackageManager().getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        // AppCompatDelegate reads the app's locales through the framework's locale
                        // service; they are handed back to it only when the list is not empty, so
                        // locales already set there are never overwritten with nothing.
                        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
                        if (!appLocales.isEmpty()) {
                            AppCompatDelegate.setApplicationLocales(appLocales);
                        }
                        // Once enabled, the check above skips this whole block on later starts.
                        context.getPackageManager().setComponentEnabledSetting(name,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                return;
            }
            // Core size 0 and a zero idle timeout let the worker thread end right after the task.
            // The pool is not kept, so each kind-2 run creates its own.
            case 2:
                // Runs the last case on a single background thread
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>())
                        .execute(new DeferredStartupTask(this.context, 3));
                return;
            default:
                ProfileInstaller.writeProfile(this.context);
                return;
        }
    }
}
