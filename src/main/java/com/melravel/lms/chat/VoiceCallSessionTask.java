package com.melravel.lms.chat;

/**
 * 음성 통화 세션 동작을 실행하는 작업입니다.
 *
 * @property action 대상 동작 식별값
 * @property session 실행 대상 세션
 */
public final class VoiceCallSessionTask implements Runnable {
    public final VoiceCallSession session;
    public final int action;

    public VoiceCallSessionTask(VoiceCallSession session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override
    public final void run() {
        // Only actions 0 and 1 call VoiceCallSession directly; 2 and every other value go to
        // the peer connection observer handlers of VoiceCallSession, with unknown values
        // running the ICE recovery timeout check.
        switch (action) {
            case 0:
                VoiceCallSession.startIceTimeoutOnMain(session);
                return;
            case 1:
                VoiceCallSession.startOutgoingCallOnMain(session);
                return;
            case 2:
                VoiceCallSession.playDisclaimerAfterConnect(session);
                return;
            default:
                VoiceCallSession.checkIceRecoveryTimeout(session);
        }
    }
}
