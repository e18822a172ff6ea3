/* Stand-in for the Connect SDK (see com.connectsdk.service.DLNAService): controlling playback. */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Fewer members than the Connect SDK's MediaControl, which also declares rewind, fastForward and
 * subscribePlayState.
 */
public interface MediaControl {
    enum PlayStateStatus {
        Unknown, Idle, Playing, Paused, Buffering, Finished
    }

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void getPlayState(PlayStateListener listener);

    void getDuration(DurationListener listener);

    void getPosition(PositionListener listener);

    interface PlayStateListener extends ResponseListener<PlayStateStatus> {
    }

    interface DurationListener extends ResponseListener<Long> {
    }

    interface PositionListener extends ResponseListener<Long> {
    }
}
