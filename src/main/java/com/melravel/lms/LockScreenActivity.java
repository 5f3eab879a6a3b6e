package com.melravel.lms;

import bridge.CompatBridge;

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
import androidx.biometric.BiometricFragment;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.y_2;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.work.D_2;

import com.melravel.lms.utils.SecurePreferences;

import common.LazyFactory;

import java.util.concurrent.Executor;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Gate shown before MainActivity when a PIN is set. It unlocks by PIN or by biometrics.
 */
public final class LockScreenActivity extends AppCompatActivity {
    private EditText pinInput;
    private Button btnUnlock;
    private Button btnBiometric;
    private Button btnSetPin;
    private final Lazy securePrefsDelegate;

    /**
     * The prefs are opened lazily because the activity cannot serve as a Context inside its
     * constructor.
     */
    public LockScreenActivity() {
        class SecurePrefsProvider extends Lambda implements Function0 {
            SecurePrefsProvider() {
                super(0);
            }
            @Override
            public SharedPreferences invoke() {
                return SecurePreferences.INSTANCE.get(LockScreenActivity.this);
            }
        }
        this.securePrefsDelegate = LazyFactory.lazy(new SecurePrefsProvider());
    }

    private final SharedPreferences getSecurePrefs() {
        return (SharedPreferences) this.securePrefsDelegate.getValue();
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

        View pinInputView = this.findViewById(AppResourceIds.id.pin_input);
        Intrinsics.checkNotNullExpressionValue(pinInputView, "findViewById(...)");
        this.pinInput = (EditText)pinInputView;

        View btnUnlockView = this.findViewById(AppResourceIds.id.btn_unlock);
        Intrinsics.checkNotNullExpressionValue(btnUnlockView, "findViewById(...)");
        this.btnUnlock = (Button)btnUnlockView;

        View btnBiometricView = this.findViewById(AppResourceIds.id.btn_biometric);
        Intrinsics.checkNotNullExpressionValue(btnBiometricView, "findViewById(...)");
        this.btnBiometric = (Button)btnBiometricView;

        View btnSetPinView = this.findViewById(AppResourceIds.id.btn_set_pin);
        Intrinsics.checkNotNullExpressionValue(btnSetPinView, "findViewById(...)");
        this.btnSetPin = (Button)btnSetPinView;

        ((Button)this.btnUnlock).setOnClickListener((View it) -> {
            Intrinsics.checkNotNullParameter(this, "this$0");
            // The check uses the PIN read once in onCreate; changing the PIN later does not affect
            // this screen.
            if (Intrinsics.areEqual(pinInput.getText().toString(), pin)) {
                this.startMainActivity();
            } else {
                // Length 0 is a short toast. The field is cleared so the next attempt starts
                // empty.
                Toast.makeText(this, "Incorrect PIN", 0).show();
                pinInput.getText().clear();
            }
        });

        CompatBridge biometricManager = new CompatBridge(new androidx.biometric.a_2(this));
        int biometricStatus = biometricManager.canAuthenticate(255);
        // Only status 0 shows the button and prompts. Any other status leaves the button as it is
        // and the user on the PIN screen.
        if (biometricStatus == 0) {
            this.btnBiometric.setVisibility(0);
            ((Button)this.btnBiometric).setOnClickListener((View view) -> onBiometricButtonClick(this, view));
            // The prompt opens right away, so the user does not have to tap the button first.
            showBiometricPrompt();
        }

        setupBackPress();
    }

    public static void onBiometricButtonClick(LockScreenActivity activity, View it) {
        handleBiometricClick(activity, it);
    }

    private static void handleBiometricClick(LockScreenActivity activity, View it) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.showBiometricPrompt();
    }

    /**
     * Shows the system biometric prompt; a successful authentication goes straight to
     * MainActivity.
     */
    private final void showBiometricPrompt() {
        Executor executor = D_2.v(this);
        Intrinsics.checkNotNullExpressionValue(executor, "getMainExecutor(...)");

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                LockScreenActivity.this.startMainActivity();
            }

            // Left empty so cancelling, lockout or the "Use PIN" button all leave the user on the
            // PIN screen.
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Intrinsics.checkNotNullParameter(errString, "errString");
            }
        };

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        CompatBridge viewModelProvider = new CompatBridge((ViewModelStoreOwner) this);
        y_2 viewModel = (y_2)
                viewModelProvider.get(y_2.class);
        viewModel.d = executor;
        viewModel.e = callback;

        CompatBridge promptBuilder = new CompatBridge(15);
        promptBuilder.title = "Unlock Study9";
        promptBuilder.subtitle = "Use your biometric credential";
        promptBuilder.negativeButtonText = "Use PIN";
        BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();

        // A fragment cannot be committed after state is saved, so the prompt is skipped with only
        // a log entry.
        if (fragmentManager == null) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
        } else if (fragmentManager.isStateSaved()) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState().");
        } else {
            // An existing fragment under this tag is reused, so repeated taps do not add
            // duplicates.
            BiometricFragment biometricFragment = (BiometricFragment)fragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment");
            if (biometricFragment == null) {
                biometricFragment = BiometricFragment.newInstance();
                androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                transaction.c(0, biometricFragment, "androidx.biometric.BiometricFragment", 1);
                transaction.f(true);
                fragmentManager.y(true);
                fragmentManager.D();
            }
            biometricFragment.authenticate(promptInfo, null);
        }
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
        this.startActivity(intent);
        this.finish();
    }
}
