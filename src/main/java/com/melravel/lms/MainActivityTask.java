/*
 * Posts one MainActivity action as a Runnable, chosen by kind. Kind 0 calls
 * requestOverlayPermissionCheck, 1 calls onCreateCheckForUpdate and 2 calls fetchLatestAppVersion.
 * Any other value calls reloadIfOffline, and every call receives the stored activity.
 */
package com.melravel.lms;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.requestOverlayPermissionCheck(this.activity);
                break;
            case 1:
                MainActivity.onCreateCheckForUpdate(this.activity);
                break;
            case 2:
                MainActivity.fetchLatestAppVersion(this.activity);
                break;
            default:
                MainActivity.reloadIfOffline(this.activity);
                break;
        }
    }
}
