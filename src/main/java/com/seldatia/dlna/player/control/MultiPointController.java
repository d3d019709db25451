/*
 * Each IController call becomes a Job queued on a single-thread executor, and Job.run turns any
 * IOException into onError, skipping the rest of that job. Inside a job, post looks up the service
 * and action on the Device, fills InstanceID 0 and the name/value pairs, and posts it, throwing on
 * any failure. Query jobs then read their out arguments from the returned Action. mPlaying and
 * mCurrentURL are written only on the worker thread; isPlaying reads mPlaying from the caller's
 * thread.
 */
package com.seldatia.dlna.player.control;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;

/**
 * Controls renderers through AVTransport:1 and RenderingControl:1. Calls return at once: one worker thread posts
 * their actions in order, and reports to the monitor set last.
 */
public class MultiPointController implements IController {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    // Drops the events while no monitor is set
    private static final PlayerMonitor NO_MONITOR = (PlayerMonitor) Proxy.newProxyInstance(
            PlayerMonitor.class.getClassLoader(), new Class<?>[] {PlayerMonitor.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Every PlayerMonitor method returns void, so null is a valid answer for each.
                    return null;
                }
            });

    /**
     * One thread runs the jobs strictly in submission order and never overlaps them, so play
     * followed by pause always sends SetAVTransportURI, Play, then Pause.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Read afresh at each event, so a monitor set while a job runs receives that job's remaining
     * events.
     */
    private volatile PlayerMonitor mMonitor = NO_MONITOR;
    private volatile boolean mPlaying;
    /**
     * Set only after SetAVTransportURI succeeds, so a failed load does not become the current
     * item.
     */
    private String mCurrentURL;

    @Override
    public void play(final Device device, final String url) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                mMonitor.onPreparing();
                // Fires only when a different URL replaces one loaded earlier: not on the first
                // play, and not when the same URL is played again.
                if (mCurrentURL != null && !mCurrentURL.equals(url)) {
                    mMonitor.onPlayItemChanged();
                }
                post(device, AV_TRANSPORT, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", "");
                mCurrentURL = url;
                // If Play fails, the URL is already recorded but mPlaying and onPlay are left
                // untouched and onError is sent instead.
                post(device, AV_TRANSPORT, "Play", "Speed", "1");
                mPlaying = true;
                mMonitor.onPlay();
            }
        });
    }

    @Override
    public void pause(final Device device) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                post(device, AV_TRANSPORT, "Pause");
                mPlaying = false;
                mMonitor.onPause();
            }
        });
    }

    @Override
    public void resume(final Device device, final int pauseTimeSeconds) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                // The seek comes first; if it is refused, e.g. a target past the end, Play is
                // never sent.
                seekTo(device, pauseTimeSeconds);
                post(device, AV_TRANSPORT, "Play", "Speed", "1");
                mPlaying = true;
                mMonitor.onPlay();
            }
        });
    }

    @Override
    public void stop(final Device device) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                post(device, AV_TRANSPORT, "Stop");
                mPlaying = false;
                mMonitor.onStop();
            }
        });
    }

    @Override
    public void seek(final Device device, final int toSeconds) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                seekTo(device, toSeconds);
                mMonitor.onSeekComplete();
            }
        });
    }

    @Override
    public void setMute(final Device device, final boolean mute) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                post(device, RENDERING_CONTROL, "SetMute", "Channel", "Master", "DesiredMute", mute ? "1" : "0");
                mMonitor.onMuteStatusChanged(mute);
            }
        });
    }

    @Override
    public void getVolume(final Device device) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                // GetVolume is posted first, so an unreachable renderer ends the job before the
                // description is read; the maximum is then reported before the current volume.
                Action action = post(device, RENDERING_CONTROL, "GetVolume", "Channel", "Master");
                // The top of the Volume range in the renderer's description
                mMonitor.onGetMaxVolume(Integer.parseInt(device.getService(RENDERING_CONTROL)
                        .getStateVariable("Volume").getAllowedValueRange().getMaximum()));
                mMonitor.onVolumeChanged(action.getArgumentIntegerValue("CurrentVolume"));
            }
        });
    }

    @Override
    public void setVolume(final Device device, final int volume) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                // The volume is not range-checked here, and the event reports the requested value
                // rather than one read back.
                post(device, RENDERING_CONTROL, "SetVolume", "Channel", "Master", "DesiredVolume", "" + volume);
                mMonitor.onVolumeChanged(volume);
            }
        });
    }

    @Override
    public void getMediaDuration(final Device device) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                Action action = post(device, AV_TRANSPORT, "GetMediaInfo");
                mMonitor.onGetMediaDuration(toSeconds(action.getArgumentValue("MediaDuration")));
            }
        });
    }

    @Override
    public void getPositionInfo(final Device device) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                Action action = post(device, AV_TRANSPORT, "GetPositionInfo");
                mMonitor.onProgressUpdated(toSeconds(action.getArgumentValue("RelTime")));
            }
        });
    }

    @Override
    public void getTransportState(final Device device) {
        mExecutor.execute(new Job() {
            @Override
            void perform() throws IOException {
                String state = post(device, AV_TRANSPORT, "GetTransportInfo").getArgumentValue("CurrentTransportState");
                mMonitor.onGetTransportState(state);
                // STOPPED while no stop was sent: the media ran out
                if ("STOPPED".equals(state) && mPlaying) {
                    // Clearing the flag makes onComplete fire once: a later poll that sees STOPPED
                    // again finds mPlaying false.
                    mPlaying = false;
                    mMonitor.onComplete();
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        // Reflects the last successful play, pause, resume or stop, or a detected completion; it
        // does not ask the renderer, and failed actions leave it unchanged.
        return mPlaying;
    }

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        mMonitor = monitor;
    }

    private void seekTo(Device device, int seconds) throws IOException {
        // For 3725 seconds: 3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725 % 60 = 5, giving 1:02:05.
        String target = String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        post(device, AV_TRANSPORT, "Seek", "Unit", "REL_TIME", "Target", target);
    }

    // Posts one action with InstanceID 0 and the given names and values
    private Action post(Device device, String serviceType, String actionName, String... arguments)
            throws IOException {
        // A missing service and a missing action lead to the same IOException.
        Service service = device.getService(serviceType);
        Action action = service != null ? service.getAction(actionName) : null;
        if (action == null) {
            throw new IOException(actionName + " failed: the renderer has no such action or cannot be reached");
        }
        action.setArgumentValue("InstanceID", 0);
        // Arguments alternate name and value and must come in pairs; an odd count would index past
        // the end.
        for (int i = 0; i < arguments.length; i += 2) {
            action.setArgumentValue(arguments[i], arguments[i + 1]);
        }
        // A zero code in getStatus is taken as no reply at all; otherwise the renderer's code and
        // description go into the message, e.g. "Seek failed: 711 Illegal seek target".
        if (!action.postControlAction()) {
            UPnPStatus status = action.getControlStatus();
            throw new IOException(actionName + " failed: " + (action.getStatus().getCode() == 0
                    ? "the renderer cannot be reached" : status.getCode() + " " + status.getDescription()));
        }
        return action;
    }

    // "H:MM:SS", with or without a fraction of a second
    private static int toSeconds(String time) {
        // Each part shifts the total by 60 before adding: 0:01:30.500 gives 0, then 1, then 60 +
        // 30 = 90, because the cast drops the fraction.
        int seconds = 0;
        for (String part : time.split(":")) {
            seconds = seconds * 60 + (int) Float.parseFloat(part);
        }
        return seconds;
    }

    // One call's work on the worker thread; an action that fails ends it with onError
    private abstract class Job implements Runnable {

        /**
         * Only IOException is caught in run, so other exceptions from perform, such as parse
         * errors, produce no onError.
         */
        abstract void perform() throws IOException;

        @Override
        public void run() {
            try {
                perform();
            } catch (IOException e) {
                mMonitor.onError(e.getMessage());
            }
        }
    }
}
