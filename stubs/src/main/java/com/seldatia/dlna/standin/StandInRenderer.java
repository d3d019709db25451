// A plain stand-in for a DLNA TV, for the tests and the example: a CyberLink MediaRenderer that keeps the state
// that the actions it receives give it.
package com.seldatia.dlna.standin;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;

public class StandInRenderer extends Device implements ActionListener {

    // Each service's type, state table and actions: a name, then the arguments after InstanceID, ">" marking an out one
    private static final String[][] SERVICES = {
            {"AVTransport", "", "SetAVTransportURI CurrentURI CurrentURIMetaData", "Play Speed", "Pause", "Stop",
                    "Seek Unit Target", "GetPositionInfo >RelTime", "GetMediaInfo >MediaDuration",
                    "GetTransportInfo >CurrentTransportState"},
            {"RenderingControl", "<stateVariable><name>Volume</name><dataType>ui2</dataType><allowedValueRange>"
                    + "<minimum>0</minimum><maximum>100</maximum></allowedValueRange></stateVariable>",
                    "SetVolume Channel DesiredVolume", "GetVolume Channel >CurrentVolume", "SetMute Channel DesiredMute"}};

    private final int mDurationSeconds;
    private String mURI;
    private String mState = "NO_MEDIA_PRESENT";
    // The position held while not PLAYING; while PLAYING the position runs from mSince on
    private long mHeldMs;
    private long mSince;
    private int mVolume = 50;
    private boolean mMute;

    public StandInRenderer(String friendlyName, String udn, int mediaDurationSeconds) throws Exception {
        super(StandInRenderer.class.getResourceAsStream("renderer.xml"));
        setFriendlyName(friendlyName);
        setUDN(udn);
        mDurationSeconds = mediaDurationSeconds;
        for (String[] service : SERVICES) {
            String scpd = "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>";
            for (int i = 2; i < service.length; ++i) {
                String[] action = (service[i] + " ").split(" ", 2);
                scpd += "<action><name>" + action[0] + "</name><argumentList>";
                for (String argument : ("InstanceID " + action[1]).trim().split(" ")) {
                    scpd += "<argument><name>" + argument.replace(">", "") + "</name><direction>"
                            + (argument.startsWith(">") ? "out" : "in") + "</direction></argument>";
                }
                scpd += "</argumentList></action>";
            }
            scpd += "</actionList><serviceStateTable>" + service[1] + "</serviceStateTable></scpd>";
            getService("urn:schemas-upnp-org:service:" + service[0] + ":1").loadSCPD(scpd);
        }
        setActionListener(this);
    }

    @Override
    public synchronized boolean actionControlReceived(Action action) {
        String name = action.getName();
        long position = getPositionMs();
        if ("SetAVTransportURI".equals(name)) {
            mURI = action.getArgumentValue("CurrentURI");
            hold("STOPPED", 0);
        } else if ("Play".equals(name)) {
            if (mURI == null) {
                action.setStatus(701, "No media");
                return false;
            }
            hold("PLAYING", position);
        } else if ("Pause".equals(name)) {
            // Pause is taken in any state here, even with no media loaded; an AVTransport renderer
            // refuses a transition that is not available with error 701.
            hold("PAUSED_PLAYBACK", position);
        } else if ("Stop".equals(name)) {
            hold("STOPPED", 0);
        } else if ("Seek".equals(name)) {
            // Unit is ignored and only whole H:MM:SS parts parse here, while AVTransport times may
            // carry a fraction of a second.
            int target = 0;
            for (String part : action.getArgumentValue("Target").split(":")) {
                target = target * 60 + Integer.parseInt(part);
            }
            if (target > mDurationSeconds) {
                action.setStatus(711, "Illegal seek target");
                return false;
            }
            hold(mState, target * 1000L);
        } else if ("GetPositionInfo".equals(name)) {
            action.setArgumentValue("RelTime", time(position / 1000));
        } else if ("GetMediaInfo".equals(name)) {
            action.setArgumentValue("MediaDuration", time(mDurationSeconds));
        } else if ("GetTransportInfo".equals(name)) {
            action.setArgumentValue("CurrentTransportState", mState);
        } else if ("SetVolume".equals(name)) {
            int volume = action.getArgumentIntegerValue("DesiredVolume");
            if (volume < 0 || volume > 100) {
                action.setStatus(UPnPStatus.INVALID_ARGS, "Volume out of range");
                return false;
            }
            mVolume = volume;
        } else if ("GetVolume".equals(name)) {
            action.setArgumentValue("CurrentVolume", mVolume);
        } else if ("SetMute".equals(name)) {
            mMute = "1".equals(action.getArgumentValue("DesiredMute"));
        }
        return true;
    }

    public synchronized String getURI() {
        return mURI;
    }

    public synchronized String getTransportState() {
        getPositionMs();
        return mState;
    }

    // The position now; media that runs out while PLAYING turns STOPPED
    public synchronized long getPositionMs() {
        if ("PLAYING".equals(mState)) {
            long ms = System.currentTimeMillis() - mSince;
            if (ms < mDurationSeconds * 1000L) {
                return ms;
            }
            hold("STOPPED", 0);
        }
        return mHeldMs;
    }

    public synchronized int getVolume() {
        return mVolume;
    }

    public synchronized boolean isMute() {
        return mMute;
    }

    private void hold(String state, long positionMs) {
        mState = state;
        mHeldMs = positionMs;
        mSince = System.currentTimeMillis() - positionMs;
    }

    private static String time(long seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
