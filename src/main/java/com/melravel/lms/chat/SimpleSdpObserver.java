/*
 * Gives each of the four SDP creation and set callbacks an empty body, so a subclass overrides
 * only the ones it needs and failures are otherwise discarded.
 */
package com.melravel.lms.chat;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * No-op SdpObserver.
 */
class SimpleSdpObserver implements SdpObserver {
    public SimpleSdpObserver() {
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
