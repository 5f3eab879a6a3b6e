/*
 * Backs the settings screen, which offers a debug-logging switch, view, clear and share actions
 * for the debug logs, and a display of the overlay ("draw over other apps") permission.
 * onViewCreated initialises DebugLogger, sets the logging switch from its current state, and
 * attaches dispatcher listeners built from the fragment and an integer code. The companion's
 * static handlers take the fragment as their first argument and act on it, mostly through
 * DebugLogger and fragment.requireContext(). The overlay switch and status text only mirror the
 * system permission and are refreshed on every resume.
 */
package com.melravel.lms.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.melravel.lms.DialogClickListener
import com.melravel.lms.R

class SettingsFragment : Fragment() {

    /**
     * Every handler reaches the context through requireContext(), so it throws
     * IllegalStateException if it runs after the fragment has been detached.
     */
    companion object {
        @JvmStatic
        fun onClearLogsConfirmed(
            fragment: SettingsFragment,
            dialog: DialogInterface?,
            which: Int
        ) {
            // The dialog and which arguments are ignored; reaching this handler is taken as
            // confirmation.
            DebugLogger.clearLogs()
            Toast.makeText(fragment.requireContext(), "Logs cleared", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onShareLogsClick(fragment: SettingsFragment, v: View?) {
            fragment.shareLogs()
        }

        @JvmStatic
        fun onClearLogsClick(fragment: SettingsFragment, v: View?) {
            val builder = AlertDialog.Builder(fragment.requireContext())
            // The builder's dialog parameters: title, message and the two buttons
            builder.setTitle("Clear Logs")
            builder.setMessage("Delete all debug log files?")
            // The confirming listener holds the fragment so it can hand it back to
            // onClearLogsConfirmed; a null listener on Cancel only dismisses the dialog.
            builder.setPositiveButton("Clear", DialogClickListener(1, fragment))
            builder.setNegativeButton("Cancel", null)
            builder.create().show()
        }

        @JvmStatic
        fun onViewLogsClick(fragment: SettingsFragment, v: View?) {
            fragment.showLogsDialog()
        }

        @JvmStatic
        fun onDebugLoggingChanged(fragment: SettingsFragment, button: CompoundButton?, isChecked: Boolean) {
            // The new state is passed to DebugLogger before the toast, so the logger is already
            // switched when the user sees the message.
            DebugLogger.setEnabled(isChecked)
            Toast.makeText(
                fragment.requireContext(),
                if (isChecked) "Debug logging enabled" else "Debug logging disabled",
                Toast.LENGTH_SHORT
            ).show()
        }

        @JvmStatic
        fun openOverlayPermissionSettings(fragment: SettingsFragment, v: View?) {
            // The "package:" URI opens this app's own overlay permission page instead of the list
            // of all apps.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${fragment.requireContext().packageName}")
            )
            fragment.startActivity(intent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before isEnabled() is read below, so the switch reflects the logger's
        // initialised state.
        DebugLogger.init(requireContext())

        // Debug logging toggle
        val toggle = view.findViewById<SwitchCompat>(R.id.debugLoggingSwitch)
        // The state is set before the listener is attached, so this initial assignment does not
        // fire the handler or show a toast.
        toggle.isChecked = DebugLogger.isEnabled()
        toggle.setOnCheckedChangeListener(CheckedChangeDispatcher(0, this))

        // View logs button
        view.findViewById<MaterialButton>(R.id.viewLogsButton)
            .setOnClickListener(SettingsClickDispatcher(this, 0))

        // Clear logs button
        view.findViewById<MaterialButton>(R.id.clearLogsButton)
            .setOnClickListener(SettingsClickDispatcher(this, 1))

        // Share logs button
        view.findViewById<MaterialButton>(R.id.shareLogsButton)
            .setOnClickListener(SettingsClickDispatcher(this, 2))

        // Overlay permission
        updateOverlayPermissionUI(view)
        view.findViewById<MaterialButton>(R.id.overlaySettingsButton)
            .setOnClickListener(SettingsClickDispatcher(this, 3))
    }

    override fun onResume() {
        super.onResume()
        // The user can grant or revoke the permission in system settings and come back, so the UI
        // is re-read here; view is null if no view exists at this point.
        view?.let { updateOverlayPermissionUI(it) }
    }

    private fun updateOverlayPermissionUI(view: View) {
        val toggle = view.findViewById<SwitchCompat>(R.id.overlayPermissionSwitch)
        val statusText = view.findViewById<TextView>(R.id.overlayStatusText)

        // Queried at call time; nothing is cached, so each refresh shows the current grant.
        val hasPermission = Settings.canDrawOverlays(requireContext())
        toggle.isChecked = hasPermission
        statusText.text = if (hasPermission) {
            getString(R.string.settings_overlay_enabled)
        } else {
            getString(R.string.settings_overlay_disabled)
        }
    }

    private fun shareLogs() {
        // The share path requests 500 recent logs from DebugLogger, more than the 300 the in-app
        // dialog shows.
        val logs = DebugLogger.getRecentLogs(500)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "LearnHub Debug Logs")
            putExtra(Intent.EXTRA_TEXT, logs)
        }
        // The chooser lets the user choose an app even when a default handler for text/plain is
        // set.
        startActivity(Intent.createChooser(intent, "Share Logs"))
    }

    private fun showLogsDialog() {
        val logs = DebugLogger.getRecentLogs(300)

        // Padding is in pixels and textSize in sp; selectable text lets the user copy part of the
        // logs by hand.
        val textView = TextView(requireContext()).apply {
            text = logs
            setTextIsSelectable(true)
            setPadding(32, 32, 32, 32)
            textSize = 11f
            setBackgroundColor(Color.BLACK)
            setTextColor(Color.WHITE)
        }

        // ScrollView accepts a single child, so the one TextView holds the whole log and long logs
        // scroll inside the dialog.
        val scrollView = ScrollView(requireContext()).apply {
            addView(textView)
            setPadding(0, 0, 0, 0)
        }

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Debug Logs")
        builder.setView(scrollView)
        // Copy button puts the shown logs on the clipboard
        // This copies the text captured when the dialog opened; entries logged afterwards are not
        // included.
        builder.setPositiveButton("Copy") { _, _ ->
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Debug Logs", logs)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show()
        }
        // A null listener just dismisses the dialog.
        builder.setNegativeButton("Close", null)
        builder.create().show()
    }
}
