package com.melravel.lms;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import g.m_2;
import g.n_2;
import g.o_2;
import g.z_2;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import s.g_2;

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
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 33) {
                    Context context = this.context;
                    ComponentName name = new ComponentName(context,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // Only done once, while the holder component is not yet enabled
                    if (context.getPackageManager().getComponentEnabledSetting(name) != 1) {
                        M.h appLocales;
                        if (sdk >= 33) {
                            // Take the locale service from the first delegate that still has a context
                            Object localeManager = null;
                            g_2 delegates = o_2.o;
                            s.b_2 iterator = new s.b_2(delegates);
                            while (iterator.hasNext()) {
                                // Entries are weak references, so delegates that were already
                                // collected come back null and are skipped.
                                o_2 delegate = (o_2) ((WeakReference) iterator.next()).get();
                                if (delegate == null) {
                                    continue;
                                }
                                Context delegateContext = ((z_2) delegate).s;
                                if (delegateContext == null) {
                                    continue;
                                }
                                localeManager = delegateContext.getSystemService("locale");
                                break;
                            }
                            if (localeManager != null) {
                                LocaleList localeList = n_2.a(localeManager);
                                appLocales = new M.h(new M.i(localeList));
                            } else {
                                appLocales = M.h.b;
                            }
                        } else {
                            appLocales = o_2.k;
                            if (appLocales == null) {
                                appLocales = M.h.b;
                            }
                        }
                        // Stored locales are written only when the system list is empty, so
                        // locales already set there are never overwritten.
                        if (appLocales.a.a.isEmpty()) {
                            String storedLocales = E.h.e(context);
                            Object localeManager = context.getSystemService("locale");
                            if (localeManager != null) {
                                n_2.b(localeManager, m_2.a(storedLocales));
                            }
                        }
                        // State 1 enables the component and flag 1 keeps the app from being
                        // killed. Once enabled, the check above skips this whole block on later
                        // starts.
                        context.getPackageManager().setComponentEnabledSetting(name, 1, 1);
                    }
                }
                // This is set on every path of this case, including below API 33 and when the
                // component was already enabled.
                o_2.n = true;
                return;
            }
            // Core size 0 and a zero idle timeout let the worker thread end right after the task.
            // The pool is not kept, so each kind-2 run creates its own.
            case 2:
                // Runs the last case on a single background thread
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new DeferredStartupTask(this.context, 3));
                return;
            default:
                k0.e_2.s(this.context, new k0.c_2(0), k0.e_2.a, false);
                return;
        }
    }
}
