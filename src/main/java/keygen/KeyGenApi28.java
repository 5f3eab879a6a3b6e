package keygen;

import android.security.keystore.KeyGenParameterSpec;

/**
 * API 28 key settings: the key can only be used while the device is unlocked.
 */
public final class KeyGenApi28 {
    private KeyGenApi28() {
    }

    public static void configure(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }
}
