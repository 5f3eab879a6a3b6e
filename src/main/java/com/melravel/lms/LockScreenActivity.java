package com.melravel.lms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.melravel.lms.utils.SecurePreferences;

import java.util.concurrent.Executor;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Gate shown before MainActivity when a PIN is set. It unlocks by PIN or by biometrics.
 */
public final class LockScreenActivity extends AppCompatActivity {
    private EditText pinInput;
    private Button btnUnlock;
    private Button btnBiometric;
    private Button btnSetPin;
    private final Lazy<SharedPreferences> securePrefsDelegate;

    /**
     * The prefs are opened lazily because the activity cannot serve as a Context inside its
     * constructor.
     */
    public LockScreenActivity() {
        this.securePrefsDelegate = LazyKt.lazy(() -> SecurePreferences.INSTANCE.get(this));
    }

    private final SharedPreferences getSecurePrefs() {
        return this.securePrefsDelegate.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pin = this.getSecurePrefs().getString("app_pin", null);
        // With no PIN stored, the lock is skipped. Returning before setContentView leaves the
        // views unbound and no listeners set.
        if (pin == null) {
            this.startMainActivity();
            return;
        }

        this.setContentView(AppResourceIds.layout.activity_lock);

        this.pinInput = this.findViewById(AppResourceIds.id.pin_input);
        this.btnUnlock = this.findViewById(AppResourceIds.id.btn_unlock);
        this.btnBiometric = this.findViewById(AppResourceIds.id.btn_biometric);
        this.btnSetPin = this.findViewById(AppResourceIds.id.btn_set_pin);

        this.btnUnlock.setOnClickListener((View it) -> {
            // The check uses the PIN read once in onCreate; changing the PIN later does not affect
            // this screen.
            if (pinInput.getText().toString().equals(pin)) {
                this.startMainActivity();
            } else {
                // The field is cleared so the next attempt starts empty.
                Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                pinInput.getText().clear();
            }
        });

        BiometricManager biometricManager = BiometricManager.from(this);
        int biometricStatus = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        // Only success shows the button and prompts. Any other status leaves the button as it is
        // and the user on the PIN screen.
        if (biometricStatus == BiometricManager.BIOMETRIC_SUCCESS) {
            this.btnBiometric.setVisibility(View.VISIBLE);
            this.btnBiometric.setOnClickListener((View view) -> onBiometricButtonClick(this, view));
            // The prompt opens right away, so the user does not have to tap the button first.
            showBiometricPrompt();
        }

        setupBackPress();
    }

    public static void onBiometricButtonClick(LockScreenActivity activity, View it) {
        activity.showBiometricPrompt();
    }

    /**
     * Shows the system biometric prompt; a successful authentication goes straight to
     * MainActivity.
     */
    private final void showBiometricPrompt() {
        Executor executor = ContextCompat.getMainExecutor(this);

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                LockScreenActivity.this.startMainActivity();
            }

            // Left empty so cancelling, lockout or the "Use PIN" button all leave the user on the
            // PIN screen.
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
            }
        };

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock Study9")
                .setSubtitle("Use your biometric credential")
                .setNegativeButtonText("Use PIN")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();

        // BiometricPrompt skips the prompt with only a log entry once state is saved, and reuses
        // its fragment, so repeated taps do not add duplicates.
        new BiometricPrompt(this, executor, callback).authenticate(promptInfo);
    }

    /**
     * Back closes every activity in the task, so it cannot expose screens behind the lock.
     */
    private final void setupBackPress() {
        OnBackPressedDispatcher dispatcher = this.getOnBackPressedDispatcher();
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                LockScreenActivity.this.finishAffinity();
            }
        };
        dispatcher.addCallback(this, callback);
    }

    /**
     * Finishing here means back from MainActivity does not return to the lock screen.
     */
    private final void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("unlocked", true);
        this.startActivity(intent);
        this.finish();
    }
}
