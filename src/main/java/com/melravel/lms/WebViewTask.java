/*
 * Runs one of three Study9Bridge reports against a WebView, selected by kind. Kind 0 posts success
 * without a result and kind 1 posts failure without a result. Any other value evaluates the
 * authentication error.
 */
package com.melravel.lms;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    public final int kind;
    public final WebView webView;

    public WebViewTask(WebView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Study9Bridge.postSuccessWithoutResult(this.webView);
                break;
            case 1:
                Study9Bridge.postFailureWithoutResult(this.webView);
                break;
            default:
                Study9Bridge.evaluateAuthenticationError(this.webView);
                break;
        }
    }
}
