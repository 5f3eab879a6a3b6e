package platform;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/**
 * API 30 key settings: every use of the key needs a strong biometric authentication.
 */
public final class KeyGenApi30 {
    private KeyGenApi30() {
    }

    public static void setUserAuthentication(KeyGenParameterSpec.Builder builder) {
        builder.setUserAuthenticationRequired(true);
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
