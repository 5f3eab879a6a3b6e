package com.melravel.lms.chat;

/**
 * 통화 세션의 상태 변경 동작을 실행하는 작업입니다.
 *
 * @property action 대상 동작 식별값
 * @property session 실행 대상 세션
 * @property muted 동작에 전달할 상태 값
 */
public final class VoiceCallStateTask implements Runnable {
    public final VoiceCallSession session;
    public final boolean muted;
    public final int action;

    public VoiceCallStateTask(VoiceCallSession session, boolean muted, int action) {
        this.action = action;
        this.session = session;
        this.muted = muted;
    }

    @Override
    public final void run() {
        // The same flag goes to whichever handler the action selects, so despite the name muted it
        // is the speaker value for action 0 and the end-call argument for any value other than 0
        // or 1.
        switch (action) {
            case 0:
                VoiceCallSession.setSpeakerOnMain(session, muted);
                return;
            case 1:
                VoiceCallSession.setMutedOnMain(session, muted);
                return;
            default:
                VoiceCallSession.endCallOnMain(session, muted);
        }
    }
}
