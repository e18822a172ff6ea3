/* Stand-in for the Connect SDK (see com.connectsdk.service.DLNAService): showing media on a TV. */
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaPlayer {
    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    void displayImage(MediaInfo mediaInfo, LaunchListener listener);

    void closeMedia(Object launchSession, ResponseListener<Object> listener);

    void getMediaInfo(MediaInfoListener listener);

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    interface MediaInfoListener extends ResponseListener<MediaInfo> {
    }

    /**
     * Empty here; the Connect SDK's carries the launch session and MediaControl.
     */
    class MediaLaunchObject {
    }
}
