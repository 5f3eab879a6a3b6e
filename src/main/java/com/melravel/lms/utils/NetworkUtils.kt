/*
 * Reports whether the device's active network has internet capability.
 */
package com.melravel.lms.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    /** True when the active network offers internet access. */
    fun isOnline(context: Context): Boolean {
        // A missing service, network or capability set counts as offline. The capability means the
        // network declares internet access, not that it has been verified.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
