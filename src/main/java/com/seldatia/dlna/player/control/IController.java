/*
 * Declares fire-and-forget control of the renderer passed with each call: every request method
 * returns nothing, and its value, state change or error reaches the PlayerMonitor later, while
 * isPlaying alone answers at once.
 */
package com.seldatia.dlna.player.control;

import org.cybergarage.upnp.Device;

/**
 * Controls playback on DLNA renderers. Calls return at once; outcomes reach the PlayerMonitor.
 */
public interface IController {

    void play(Device device, String url);

    void pause(Device device);

    void resume(Device device, int pauseTimeSeconds);

    void stop(Device device);

    void seek(Device device, int toSeconds);

    void setMute(Device device, boolean mute);

    void getVolume(Device device);

    void setVolume(Device device, int volume);

    void getMediaDuration(Device device);

    void getPositionInfo(Device device);

    void getTransportState(Device device);

    boolean isPlaying();

    void setPlayMonitor(PlayerMonitor monitor);

    interface PlayerMonitor {

        void onPreparing();

        void onGetTransportState(String state);

        void onGetMediaDuration(int totalTimeSeconds);

        void onPlay();

        void onPause();

        void onStop();

        void onVolumeChanged(int current);

        void onProgressUpdated(int currentTimeSeconds);

        void onSeekComplete();

        void onError(String msg);

        void onMuteStatusChanged(boolean mute);

        void onComplete();

        void onPlayItemChanged();

        void onGetMaxVolume(int max);
    }
}
