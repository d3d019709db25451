/*
 * Keeps one shared manager that runs UPnP discovery through a cybergarage ControlPoint, collects
 * the MediaRenderer devices it sees and holds the device chosen for playback. startDiscovery
 * replaces the control point, listener and list. A new thread then starts the point, reports
 * onStarted, waits the search window and reports onFinished, while device events rebuild the list
 * and report it. Each of these steps first checks that its control point is still the current one,
 * so a discovery that was stopped or replaced stays silent. Every instance field is read and
 * written under the manager's lock, and listener calls are made while that lock is held.
 */
package com.seldatia.dlna.manager;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

/**
 * Finds the DLNA renderers on the local network, and keeps the one that playback goes to.
 */
public class DLNADeviceManager {

    // How long a discovery searches before it reports onFinished
    private static final int SEARCH_WINDOW_MS = 5000;
    /**
     * Matched as a prefix, so renderers of any version pass, e.g. both ...MediaRenderer:1 and
     * ...MediaRenderer:2.
     */
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";

    private static DLNADeviceManager sInstance;

    private ControlPoint mControlPoint;
    private MediaRenderDeviceChangeListener mListener;
    /**
     * Replaced by a fresh list on each change and never altered once stored, so a list already
     * handed out stays as it was.
     */
    private List<Device> mDeviceList;
    /**
     * Neither startDiscovery nor stopDiscovery resets it, so the chosen device outlives a new
     * search.
     */
    private Device mCurrentDevice;

    public static synchronized DLNADeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new DLNADeviceManager();
        }
        return sInstance;
    }

    // Returns at once: the discovery runs on a thread of its own, and reports until it is stopped
    public synchronized void startDiscovery(MediaRenderDeviceChangeListener listener) {
        final ControlPoint controlPoint = new ControlPoint();
        mControlPoint = controlPoint;
        mListener = listener;
        mDeviceList = new ArrayList<Device>();
        controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device dev) {
                onDeviceChanged(controlPoint, dev, true);
            }

            @Override
            public void deviceRemoved(Device dev) {
                onDeviceChanged(controlPoint, dev, false);
            }
        });
        new Thread() {
            @Override
            public void run() {
                // The check and start() share one locked block, so stopDiscovery cannot clear the
                // field between them and leave a started point that nothing stops.
                synchronized (DLNADeviceManager.this) {
                    if (mControlPoint != controlPoint) {
                        return;
                    }
                    // start() also sends the search
                    controlPoint.start();
                    mListener.onStarted();
                }
                try {
                    Thread.sleep(SEARCH_WINDOW_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (DLNADeviceManager.this) {
                    if (mControlPoint == controlPoint) {
                        mListener.onFinished();
                    }
                }
            }
        }.start();
    }

    /**
     * The fields are cleared under the lock first, so events that arrive while the point shuts
     * down already fail the control-point check; with no discovery running this does nothing, and
     * the last list stays readable.
     */
    public void stopDiscovery() {
        ControlPoint controlPoint;
        synchronized (this) {
            controlPoint = mControlPoint;
            mControlPoint = null;
            mListener = null;
        }
        if (controlPoint != null) {
            controlPoint.stop();
        }
    }

    public synchronized List<Device> getSearchResult() {
        return mDeviceList;
    }

    public synchronized Device getCurrentDevice() {
        return mCurrentDevice;
    }

    public synchronized void setCurrentDevice(Device device) {
        mCurrentDevice = device;
    }

    /**
     * Devices are matched by UDN: with [A, B], a new announcement of B gives [A, B] holding B's
     * new object at the end, and B's removal gives [A], so a device is never listed twice.
     */
    private synchronized void onDeviceChanged(ControlPoint controlPoint, Device changed, boolean added) {
        if (mControlPoint != controlPoint || !changed.getDeviceType().startsWith(MEDIA_RENDERER)) {
            return;
        }
        List<Device> devList = new ArrayList<Device>();
        for (Device dev : mDeviceList) {
            if (!dev.getUDN().equals(changed.getUDN())) {
                devList.add(dev);
            }
        }
        if (added) {
            devList.add(changed);
        }
        mDeviceList = devList;
        mListener.onDeviceListChanged(devList);
    }

    public interface MediaRenderDeviceChangeListener {

        void onStarted();

        void onDeviceListChanged(List<Device> devList);

        void onFinished();
    }
}
