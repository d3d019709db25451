/*
 * Runs the module end to end under Robolectric against a StandInRenderer on this machine. setUp
 * starts the renderer, runs SeldatiaDLNAAppProxy.onCreate and creates the module class looked up
 * under "seldatia-DLNA"; tearDown destroys the module and stops the renderer. Replies and monitor
 * events arrive on other threads, so each lands in a Recorder queue that the tests drain in order,
 * comparing compact "code result" strings. Results are also checked against the renderer's own
 * state, so a call counts only if it changed what the renderer holds.
 */
package com.seldatia.dlna;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.seldatia.dlna.standin.StandInRenderer;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cybergarage.net.HostInterface;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeldatiaDLNAWXModuleTest {

    private static final String UDN = "uuid:stand-in-tv-1";
    private static final String URL = "http://media.invalid/first.mp4";
    // Seconds of play before the stand-in's media runs out
    private static final int DURATION = 3;

    /**
     * Takes the callbacks passed straight to module calls, while mMonitor is installed as the play
     * monitor.
     */
    private final Recorder mReplies = new Recorder();
    private final Recorder mMonitor = new Recorder();
    private StandInRenderer mRenderer;
    private SeldatiaDLNAWXModule mModule;

    @Before
    public void setUp() throws Exception {
        mRenderer = new StandInRenderer("Stand-in TV", UDN, DURATION);
        mRenderer.start();
        new SeldatiaDLNAAppProxy().onCreate(RuntimeEnvironment.getApplication());
        // The module is created by reflection, the way the runtime would, which needs a public
        // no-argument constructor.
        mModule = (SeldatiaDLNAWXModule) WXSDKEngine.getModuleClass("seldatia-DLNA").newInstance();
    }

    @After
    public void tearDown() {
        mModule.destroy();
        mRenderer.stop();
    }

    @Test
    public void onCreateRegistersTheModule() {
        assertSame(SeldatiaDLNAWXModule.class, WXSDKEngine.getModuleClass("seldatia-DLNA"));
    }

    @Test
    public void getIpAddressGivesANonLoopbackIPv4AddressOfThisMachine() throws Exception {
        mModule.getIpAddress(mReplies);
        // A literal address is only parsed here, not looked up, so the reply must be a plain
        // address text.
        InetAddress address = InetAddress.getByName((String) mReplies.next());
        assertTrue(address instanceof Inet4Address);
        assertFalse(address.isLoopbackAddress());
        // A non-null interface shows the address is bound to this machine.
        assertNotNull(NetworkInterface.getByInetAddress(address));
    }

    @Test
    public void startSearchReportsTheRendererFoundAndFinishes() throws Exception {
        mModule.startSearch(mReplies);
        // The renderer runs on this host, so its ip is this host's first address; text() removes
        // the quotes, hence the bare form.
        String found = "[{ip:" + HostInterface.getHostAddress(0) + ",name:Stand-in TV,udn:" + UDN + "}]";
        // Exactly three replies are expected, the middle one listing the single renderer, so a
        // second report within the search window would fail here.
        assertEquals("0, 1 " + found + ", 2", mReplies.events(3));
        mModule.getSearchResult(mReplies);
        assertEquals(found, text(mReplies.next()));
    }

    @Test
    public void transportCallsReachTheRenderer() throws Exception {
        play();
        assertEquals(URL + " PLAYING true", state());
        mModule.pauseVideo();
        assertEquals("4", mMonitor.events(1));
        assertEquals(URL + " PAUSED_PLAYBACK false", state());
        mModule.resumeVideo(1);
        assertEquals("3", mMonitor.events(1));
        // resumeVideo(1) seeks to one second before Play, so the position read just after is at
        // least 1000 ms.
        assertTrue(mRenderer.getPositionMs() >= 1000);
        assertEquals(URL + " PLAYING true", state());
        mModule.seek(0);
        assertEquals("8", mMonitor.events(1));
        assertTrue(mRenderer.getPositionMs() < 1000);
        mModule.stopVideo();
        assertEquals("5", mMonitor.events(1));
        assertEquals(URL + " STOPPED false", state());
    }

    @Test
    public void soundAndStateComeFromTheRendererAndPlayCompletesWhenTheMediaRunsOut() throws Exception {
        play();
        mModule.setVolume(30);
        mModule.getVolume();
        mModule.setMute(true);
        mModule.getMediaDuration();
        mModule.getPositionInfo();
        mModule.getTransportState();
        // One event per call in queue order, except getVolume, which sends the maximum 100 from
        // the renderer's range before the current 30; the position is 0 because less than a second
        // has played.
        assertEquals("6 30, 13 100, 6 30, 10 true, 2 " + DURATION + ", 7 0, 1 PLAYING", mMonitor.events(7));
        assertEquals(30, mRenderer.getVolume());
        assertTrue(mRenderer.isMute());
        // Waits the three seconds of media plus 500 ms, so the next poll sees STOPPED while
        // isPlaying is still true, and code 11 follows it.
        Thread.sleep(DURATION * 1000 + 500);
        mModule.getTransportState();
        assertEquals("1 STOPPED, 11", mMonitor.events(2));
        assertEquals(URL + " STOPPED false", state());
    }

    @Test
    public void badParametersAnUnknownUdnAndRefusedOrFailedActionsReportErrors() throws Exception {
        play();
        mModule.playVideo(JSON.parseObject("{'udn':'" + UDN + "','mediaURL':''}"), mReplies);
        assertEquals("1", mReplies.events(1));
        mModule.playVideo(JSON.parseObject("{'udn':'uuid:other','mediaURL':'http://media.invalid/2.mp4'}"), mReplies);
        assertEquals("1", mReplies.events(1));
        // Four seconds is past the three-second media, so the renderer refuses with 711 and the
        // error text carries it.
        mModule.seek(DURATION + 1);
        assertEquals("9 Seek failed: 711 Illegal seek target", mMonitor.events(1));
        mRenderer.stop();
        mModule.pauseVideo();
        assertEquals("9 Pause failed: the renderer cannot be reached", mMonitor.events(1));
        // The failed pause changed nothing: the renderer still holds PLAYING and isPlaying stays
        // true.
        assertEquals(URL + " PLAYING true", state());
    }

    // Finds the renderer, sets a play monitor and plays URL on it
    private void play() throws Exception {
        Recorder search = new Recorder();
        mModule.startSearch(search);
        // Two replies are enough: once the list with the renderer has arrived, its udn can be
        // played.
        search.events(2);
        mModule.setPlayMonitor(mMonitor);
        mModule.playVideo(JSON.parseObject("{'udn':'" + UDN + "','mediaURL':'" + URL + "'}"), mReplies);
        assertEquals("0", mReplies.events(1));
        assertEquals("0, 3", mMonitor.events(2));
    }

    // The renderer's URI and state, and what isPlaying answers
    private String state() throws Exception {
        mModule.isPlaying(mReplies);
        return mRenderer.getURI() + " " + mRenderer.getTransportState() + " " + mReplies.next();
    }

    private static String text(Object value) {
        // Serialising with fastjson and dropping the double quotes keeps the expected strings
        // short.
        return JSON.toJSONString(value).replace("\"", "");
    }

    // A script's callback that keeps what it receives, for the test to take in order
    private static class Recorder extends LinkedBlockingQueue<Object> implements UniJSCallback {

        @Override
        public void invoke(Object data) {
            add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            add(data);
        }

        Object next() throws Exception {
            // After ten seconds poll gives null, and the assertion turns a missing reply into a
            // failure rather than a hang.
            Object data = poll(10, TimeUnit.SECONDS);
            assertNotNull(data);
            return data;
        }

        String events(int count) throws Exception {
            String events = "";
            for (int i = 0; i < count; ++i) {
                JSONObject event = (JSONObject) next();
                Object result = event.get("result");
                // {code: 6, result: 30} becomes "6 30"; an event without a result gives just its
                // code.
                events += (i > 0 ? ", " : "") + event.get("code") + (result != null ? " " + text(result) : "");
            }
            return events;
        }
    }
}
