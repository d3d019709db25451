/*
 * Exposes DLNA renderer discovery and playback control to uni-app JavaScript. Discovery, the
 * search result and the current device live in the DLNADeviceManager singleton, while playback
 * commands go through one lazily created MultiPointController held by the module. Search and
 * player events are pushed to JS through callbacks kept alive with invokeAndKeepAlive, each tagged
 * with a numeric code. A device becomes current only through playVideo, and the control methods
 * such as pause, seek and setVolume silently do nothing until both a current device and the
 * controller exist. Destroying the module stops discovery.
 */
package com.seldatia.dlna;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.seldatia.dlna.manager.DLNADeviceManager;
import com.seldatia.dlna.player.control.IController;
import com.seldatia.dlna.player.control.MultiPointController;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.cybergarage.upnp.Device;

public class SeldatiaDLNAWXModule extends UniDestroyableModule {

    /**
     * Null until the first playVideo or setPlayMonitor call; after that the same instance serves
     * every playback method, so a monitor set earlier stays attached when playVideo runs.
     */
    private IController mController;

    @UniJSMethod(uiThread = true)
    public void startSearch(final UniJSCallback jsCallback) {
        // Any running discovery is stopped before a new one is started with a listener bound to
        // this call's callback.
        DLNADeviceManager.getInstance().stopDiscovery();
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {
            @Override
            public void onStarted() {
                Log.d("==LyzmlDLNAModule==", "startSearch onStarted");
                JSONObject retObj = new JSONObject();
                retObj.put("code", 0);
                retObj.put("desc", "search started!");
                // Codes sent on this callback: 0 started, 1 device list changed with a "result"
                // array, 2 finished; keep-alive lets one callback receive all of them.
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onDeviceListChanged(List<Device> devList) {
                Log.d("==LyzmlDLNAModule==", "startSearch onDeviceListChanged");
                // The whole current list is rebuilt and sent on each change, not just the added or
                // removed devices.
                JSONArray devArr = new JSONArray();
                for(int i = 0; i < devList.size(); ++i) {
                    Device dev = devList.get(i);
                    JSONObject devObj = new JSONObject();
                    // The ip field is cut out of the device's URL base by getDeviceIp, not read
                    // from the socket.
                    devObj.put("ip", getDeviceIp(dev.getURLBase()));
                    devObj.put("name", dev.getFriendlyName());
                    devObj.put("udn", dev.getUDN());
                    devArr.add(devObj);
                }
                JSONObject retObj = new JSONObject();
                retObj.put("code", 1);
                retObj.put("desc", "search result change!");
                retObj.put("result", devArr);
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onFinished() {
                Log.d("==LyzmlDLNAModule==", "startSearch onFinished");
                JSONObject retObj = new JSONObject();
                retObj.put("code", 2);
                retObj.put("desc", "search finished!");
                jsCallback.invokeAndKeepAlive(retObj);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void getSearchResult(UniJSCallback jsCallback) {
        // A synchronous snapshot of the last search; a null or empty list yields an empty JSON
        // array rather than null.
        List<Device> devList = DLNADeviceManager.getInstance().getSearchResult();
        JSONArray retArr = new JSONArray();
        if(devList != null && devList.size() > 0) {
             for(int i = 0; i < devList.size(); ++i) {
                 Device dev = devList.get(i);
                 JSONObject retObj = new JSONObject();
                 retObj.put("ip", getDeviceIp(dev.getURLBase()));
                 retObj.put("name", dev.getFriendlyName());
                 retObj.put("udn", dev.getUDN());
                 retArr.add(retObj);
             }
        }
        jsCallback.invoke(retArr);
    }

    @UniJSMethod(uiThread = true)
    public void playVideo(JSONObject params, UniJSCallback jsCallback) {
        JSONObject retObj = new JSONObject();
        String devUdn = params.getString("udn");
        String mediaURL = params.getString("mediaURL");
        // A missing key makes getString return null, so absent or empty udn or mediaURL both end
        // in code 1 "参数错误" without touching the controller.
        if(devUdn != null && devUdn.length() > 0 && mediaURL != null && mediaURL.length() > 0) {
            if(mController == null) {
                // Created here so that playVideo works even if setPlayMonitor was never called.
                mController = new MultiPointController();
            }
            Device currDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            // The device list is searched only when the requested udn differs from the current
            // device. A udn that no listed device has gets code 1, and nothing is played.
            if(null == currDevice || !devUdn.equals(currDevice.getUDN())) {
                List<Device> devList = DLNADeviceManager.getInstance().getSearchResult();
                if(devList != null && devList.size() > 0) {
                    for(int i = 0; i < devList.size(); ++i) {
                        Device dev = devList.get(i);
                        if(dev.getUDN().equals(devUdn)) {
                            DLNADeviceManager.getInstance().setCurrentDevice(dev);
                            break;
                        }
                    }
                }
            }
            // Re-read because the lookup above may have replaced it. Example: current udn "A",
            // request "B" present in the list, so current becomes B and plays; if "B" is absent,
            // current stays A, the udn check fails and code 1 is returned.
            currDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            if(null != currDevice && devUdn.equals(currDevice.getUDN())){
                mController.play(currDevice, mediaURL);
                // Code 0 is reported as soon as play returns; later playback events arrive only
                // through the monitor callback.
                retObj.put("code", 0);
                retObj.put("desc", "播放成功");
            } else {
                retObj.put("code", 1);
                retObj.put("desc", "设备不存在，请重新搜索");
            }
        } else {
            retObj.put("code", 1);
            retObj.put("desc", "参数错误");
        }
        jsCallback.invoke(retObj);
    }

    @UniJSMethod(uiThread = true)
    public void pauseVideo() {
        Device currDevice = DLNADeviceManager.getInstance().getCurrentDevice();
        if(currDevice != null && mController != null) {
            mController.pause(currDevice);
        }
    }

    @UniJSMethod(uiThread = true)
    public void resumeVideo(int pauseTimeSeconds) {
        Device currDevice = DLNADeviceManager.getInstance().getCurrentDevice();
        if(currDevice != null && mController != null) {
            mController.resume(currDevice, pauseTimeSeconds);
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopVideo() {
        Device currDevice = DLNADeviceManager.getInstance().getCurrentDevice();
        if(currDevice != null && mController != null) {
            mController.stop(currDevice);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getIpAddress(UniJSCallback jsCallback) {
        // Stays empty if no interface has a non-loopback IPv4 address or enumeration throws.
        String ipAddr = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
                NetworkInterface netI = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        ipAddr = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        jsCallback.invoke(ipAddr);
    }

    @UniJSMethod(uiThread = true)
    public void setPlayMonitor(final UniJSCallback jsCallback) {
        // Creating the controller here lets a monitor be registered before any playVideo call.
        if(mController == null) {
            mController = new MultiPointController();
        }
        // Replaces any earlier monitor. Codes: 0 preparing, 1 transport state, 2 duration, 3 play,
        // 4 pause, 5 stop, 6 volume, 7 progress, 8 seek done, 9 error, 10 mute, 11 complete, 12
        // item changed, 13 max volume; events with a value put it under "result".
        mController.setPlayMonitor(new IController.PlayerMonitor() {
            @Override
            public void onPreparing() {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 0);
                retObj.put("desc", "onPreparing");
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onGetTransportState(String state) {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 1);
                retObj.put("desc", "onGetTransportState");
                retObj.put("result", state);
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onGetMediaDuration(int totalTimeSeconds) {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 2);
                retObj.put("desc", "onGetMediaDuration");
                retObj.put("result", totalTimeSeconds);
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onPlay() {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 3);
                retObj.put("desc", "onPlay");
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onPause() {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 4);
                retObj.put("desc", "onPause");
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onStop() {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 5);
                retObj.put("desc", "onStop");
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onVolumeChanged(int current) {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 6);
                retObj.put("desc", "onVolumeChanged");
                retObj.put("result", current);
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onProgressUpdated(int currentTimeSeconds) {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 7);
                retObj.put("desc", "onProgressUpdated");
                retObj.put("result", currentTimeSeconds);
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onSeekComplete() {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 8);
                retObj.put("desc", "onSeekComplete");
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onError(String msg) {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 9);
                retObj.put("desc", "onError");
                retObj.put("result", msg);
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onMuteStatusChanged(boolean mute) {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 10);
                retObj.put("desc", "onMuteStatusChanged");
                retObj.put("result", mute);
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onComplete() {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 11);
                retObj.put("desc", "onComplete");
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onPlayItemChanged() {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 12);
                retObj.put("desc", "onPlayItemChanged");
                jsCallback.invokeAndKeepAlive(retObj);
            }

            @Override
            public void onGetMaxVolume(int max) {
                JSONObject retObj = new JSONObject();
                retObj.put("code", 13);
                retObj.put("desc", "onGetMaxVolume");
                retObj.put("result", max);
                jsCallback.invokeAndKeepAlive(retObj);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void isPlaying(final UniJSCallback jsCallback) {
        if(mController != null) {
            jsCallback.invoke(mController.isPlaying());
        } else {
            jsCallback.invoke(false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void seek(final int toSeconds) {
        if(mController != null) {
            Device device = DLNADeviceManager.getInstance().getCurrentDevice();
            if (device != null) {
                mController.seek(device, toSeconds);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void setMute(final boolean mute) {
        if(mController != null) {
            Device device = DLNADeviceManager.getInstance().getCurrentDevice();
            if (device != null) {
                mController.setMute(device, mute);
            }
        }
    }

    /**
     * These getters return nothing to JS directly and take no callback, so any reply can only come
     * back through the monitor set by setPlayMonitor.
     */
    @UniJSMethod(uiThread = true)
    public void getVolume() {
        if(mController != null) {
            Device device = DLNADeviceManager.getInstance().getCurrentDevice();
            if(device != null) {
                mController.getVolume(device);
            }
        }
    }


    @UniJSMethod(uiThread = true)
    public void setVolume(final int volume) {
        if(mController != null) {
            Device device = DLNADeviceManager.getInstance().getCurrentDevice();
            if(device != null) {
                mController.setVolume(device, volume);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void getMediaDuration() {
        if(mController != null) {
            Device device = DLNADeviceManager.getInstance().getCurrentDevice();
            if(device != null) {
                mController.getMediaDuration(device);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void getPositionInfo() {
        if(mController != null) {
            Device device = DLNADeviceManager.getInstance().getCurrentDevice();
            if(device != null) {
                mController.getPositionInfo(device);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void getTransportState() {
        if(mController != null) {
            Device device = DLNADeviceManager.getInstance().getCurrentDevice();
            if(device != null) {
                mController.getTransportState(device);
            }
        }
    }

    @Override
    public void destroy() {
        DLNADeviceManager.getInstance().stopDiscovery();
    }

    // Strips the scheme and everything from the port on, leaving the host part of a URL base
    private String getDeviceIp(String ipStr) {
        if(ipStr != null && ipStr.length() > 0) {
            ipStr = ipStr.replaceAll("http://", "");
            ipStr = ipStr.replaceAll("https://", "");
            int idx = ipStr.indexOf(":");
            if(idx >= 0) {
                ipStr = ipStr.substring(0, idx);
            }
        }
        return ipStr;
    }
}
