/*
 * Defers one Study9Bridge action to a Runnable, picked by kind. Kind 0 runs haptic feedback, 1
 * enters picture-in-picture and 2 disables biometric login. Kind 3 shows the setup-cancelled
 * toast, and any other value shows the login-enabled toast.
 */
package com.melravel.lms;

public final class Study9BridgeTask implements Runnable {
    public final int kind;
    public final Study9Bridge bridge;

    public Study9BridgeTask(Study9Bridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Study9Bridge.runHapticFeedback(this.bridge);
                break;
            case 1:
                Study9Bridge.runEnterPiP(this.bridge);
                break;
            case 2:
                Study9Bridge.runDisableBiometricLogin(this.bridge);
                break;
            case 3:
                Study9Bridge.showSetupCancelledToast(this.bridge);
                break;
            default:
                Study9Bridge.showLoginEnabledToast(this.bridge);
                break;
        }
    }
}
