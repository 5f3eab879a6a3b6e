package com.melravel.lms;

/**
 * setShowWhenLocked and setTurnScreenOn exist only from API 27, so callers must check the SDK
 * first.
 */
public abstract class LockScreenHelper {

    public static void showOverLockScreen(IncomingCallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
