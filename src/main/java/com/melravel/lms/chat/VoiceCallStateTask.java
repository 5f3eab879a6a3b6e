package com.melravel.lms.chat;

/**
 * 통화 세션의 상태 변경 동작을 실행하는 작업입니다.
 *
 * @property action 대상 동작 식별값
 * @property session 실행 대상 세션
 * @property value 동작에 전달할 상태 값
 */
public final class VoiceCallStateTask implements Runnable {
    public final VoiceCallSession session;
    public final boolean value;
    public final int action;

    public VoiceCallStateTask(VoiceCallSession session, boolean value, int action) {
        this.action = action;
        this.session = session;
        this.value = value;
    }

    @Override
    public final void run() {
        // The same flag goes to whichever handler the action selects: the speaker value for
        // action 0, the mute for 1, and whether to send a hangup for any other value.
        switch (action) {
            case 0:
                VoiceCallSession.setSpeakerOnMain(session, value);
                return;
            case 1:
                VoiceCallSession.setMutedOnMain(session, value);
                return;
            default:
                VoiceCallSession.endCallOnMain(session, value);
        }
    }
}
