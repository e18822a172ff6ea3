/*
 * Stand-in for the Connect SDK's DLNA service, with a plain stand-in TV behind it: no registry here
 * serves the SDK and there is no TV. playMedia and displayImage fetch the URL they are given over
 * HTTP, as a TV does (so a proxied URL really passes through the app's local proxy), and report
 * success with the TV playing, or an error when the fetch fails. play, pause, seek and stop change
 * its state and position; the position advances while it plays. The duration it reports for its
 * media is the setting connectsdk.standin.duration (a Java system property, in ms; 600000 by
 * default, 0 for a live stream). Listeners are called back on the main thread.
 */
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DLNAService extends DeviceService implements MediaPlayer, MediaControl {
    public static final String DURATION_SETTING = "connectsdk.standin.duration";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayStateStatus state = PlayStateStatus.Idle;
    private MediaInfo mediaInfo;
    // the position when the state last changed, and the uptime of that change
    private long position;
    private long changedAt;

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        load(mediaInfo, listener);
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        load(mediaInfo, listener);
    }

    private void load(final MediaInfo info, final LaunchListener listener) {
        new Thread(() -> {
            final String failure = fetch(info.getUrl());
            mainHandler.post(() -> {
                if (failure == null) {
                    mediaInfo = info;
                    position = 0;
                    changedAt = SystemClock.uptimeMillis();
                    state = PlayStateStatus.Playing;
                    listener.onSuccess(new MediaLaunchObject());
                } else {
                    listener.onError(new ServiceCommandError(failure));
                }
            });
        }).start();
    }

    /** Fetches the start of the resource at url: null when the TV got it, else why not. */
    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    return "HTTP " + code + " for " + url;
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                while (total < (1 << 20) && (read = in.read(buffer)) > 0) {
                    total += read;
                }
                return null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            return e.toString();
        }
    }

    private long duration() {
        return mediaInfo == null ? 0 : Long.getLong(DURATION_SETTING, 600000L);
    }

    private long currentPosition() {
        long now = position + (state == PlayStateStatus.Playing ? SystemClock.uptimeMillis() - changedAt : 0);
        return duration() > 0 ? Math.min(now, duration()) : now;
    }

    private void change(PlayStateStatus newState, long newPosition) {
        position = newPosition;
        changedAt = SystemClock.uptimeMillis();
        state = newState;
    }

    private <T> void answer(final ResponseListener<T> listener, final T value, final String error) {
        if (listener != null) {
            mainHandler.post(() -> {
                if (error == null) {
                    listener.onSuccess(value);
                } else {
                    listener.onError(new ServiceCommandError(error));
                }
            });
        }
    }

    @Override
    public void closeMedia(Object launchSession, ResponseListener<Object> listener) {
        mediaInfo = null;
        change(PlayStateStatus.Idle, 0);
        answer(listener, null, null);
    }

    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        answer(listener, mediaInfo, mediaInfo == null ? "Nothing is playing" : null);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        if (mediaInfo != null) {
            change(PlayStateStatus.Playing, currentPosition());
        }
        answer(listener, null, mediaInfo == null ? "Nothing to play" : null);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        if (mediaInfo != null) {
            change(PlayStateStatus.Paused, currentPosition());
        }
        answer(listener, null, mediaInfo == null ? "Nothing to pause" : null);
    }

    @Override
    public void seek(long newPosition, ResponseListener<Object> listener) {
        if (mediaInfo != null) {
            long end = duration() > 0 ? duration() : Long.MAX_VALUE;
            change(state, Math.max(0, Math.min(newPosition, end)));
        }
        answer(listener, null, mediaInfo == null ? "Nothing to seek" : null);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        mediaInfo = null;
        change(PlayStateStatus.Idle, 0);
        answer(listener, null, null);
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        boolean ended = state == PlayStateStatus.Playing && duration() > 0 && currentPosition() >= duration();
        answer(listener, ended ? PlayStateStatus.Finished : state, null);
    }

    @Override
    public void getDuration(DurationListener listener) {
        answer(listener, duration(), null);
    }

    @Override
    public void getPosition(PositionListener listener) {
        answer(listener, currentPosition(), null);
    }
}
