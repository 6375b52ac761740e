/*
 * Tests P2PManager under Robolectric. The tests cover init installing an executable peer and
 * updater and replacing the shared instance, the start and stop lifecycle, and how the peer's
 * output lines become the port, device ID, code and message and fire the success or error
 * callback. They also cover a peer that cannot be launched, the three play URL builders and log.
 * Scripted peers are shell scripts that print fixed lines and then exit.
 */
package com.talmefen.p2p;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {
    private static final String URL = "http://h/a.m3u8?x=1";
    /**
     * The URL tests never start their managers, yet the expected base still names port 14188, the
     * lowest port the start test accepts.
     */
    private static final String BASE = "http://127.0.0.1:14188/playlist/play.m3u8?";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * startScript replaces these latches on every call, so each case in a loop waits on fresh
     * ones.
     */
    private CountDownLatch success;
    private CountDownLatch error;

    /** Installs a peer script that prints the given lines, and starts it. */
    private P2PManager startScript(String lines) throws Exception {
        File dir = tmp.newFolder();
        File peer = new File(dir, "vodpeer.e");
        // The quoted heredoc delimiter makes the shell print the lines literally, with no
        // expansion, and the script ends once they are printed.
        Files.writeString(peer.toPath(), "#!/bin/sh\ncat <<'E'\n" + lines + "\nE\n");
        // The file is made executable before init; the first test shows that init replaces a peer
        // file that is not executable.
        peer.setExecutable(true);
        P2PManager m = P2PManager.init(dir.getPath(), "demo");
        success = new CountDownLatch(1);
        error = new CountDownLatch(1);
        m.setSuccessEvent(success::countDown);
        m.setErrorEvent(error::countDown);
        assertTrue(m.start());
        return m;
    }

    private P2PManager manager() throws Exception {
        return P2PManager.init(tmp.newFolder().getPath(), "demo");
    }

    private P2PManager withEndStrings() throws Exception {
        P2PManager m = manager();
        // The values hold '?', '=', '&' and a space, so the expected URLs show them
        // percent-encoded, with the space as '+'.
        m.set_m3u8_endstring("?k=1");
        m.set_ts_endstring("&t=2");
        m.set_playtype_string("vod 1");
        return m;
    }

    @Test
    public void initInstallsPeerAndUpdaterAndReplacesInstance() throws Exception {
        File dir = tmp.newFolder();
        File peer = new File(dir, "vodpeer.e");
        Files.writeString(peer.toPath(), "not executable");
        P2PManager first = P2PManager.init(dir.getPath(), "demo");
        assertTrue(Files.readString(peer.toPath()).startsWith("#!/bin/bash"));
        assertTrue(peer.canExecute());
        assertTrue(new File(dir, "vodpeer.e.updater").canExecute());
        // Each init sets the shared instance, so a second init yields a new object that get() then
        // returns.
        assertSame(first, P2PManager.get());
        P2PManager second = P2PManager.init(dir.getPath(), "demo");
        assertNotSame(first, second);
        assertSame(second, P2PManager.get());
    }

    @Test
    public void startReportsStatusUntilStopEndsPeer() throws Exception {
        P2PManager m = manager();
        CountDownLatch started = new CountDownLatch(1);
        m.setSuccessEvent(started::countDown);
        try {
            assertTrue(m.start());
            assertTrue(started.await(10, SECONDS));
            assertEquals(0, m.getResponseCode());
            assertEquals("ok", m.getMessage());
            assertTrue(m.getHttpPort() >= 14188);
            assertNotNull(m.getDeviceID());
            assertTrue(m.isRunning());
        } finally {
            // Stopping in finally ends the peer even when an assertion fails.
            m.stop();
        }
        assertNull(P2PManager.get());
        // The process field is reachable from the same package, so the test can wait up to ten
        // seconds for the peer to exit.
        assertTrue(m.process.waitFor(10, SECONDS));
        assertFalse(m.isRunning());
    }

    @Test
    public void statusLinesSetPortDeviceIdAndCode() throws Exception {
        // The port and device ID lines carry the value after the colon; in the AUTH line the code
        // sits between "Code" and the colon, and the message follows the colon.
        P2PManager m = startScript("HTTPPORT: 14200\nDEVICEID: id-42\nAUTH Code 3 :fine");
        assertTrue(success.await(10, SECONDS));
        assertEquals(14200, m.getHttpPort());
        assertEquals("id-42", m.getDeviceID());
        assertEquals(3, m.getResponseCode());
        assertEquals("fine", m.getMessage());
        assertFalse(m.isRunning());
    }

    @Test
    public void errorLinesSetMessageRunErrorEventAndEndReading() throws Exception {
        // Three error lines map to fixed messages; for "AUTH Failed" the message stays the one
        // from the AUTH line before it.
        String[][] cases = {
                { "ERROR: Can not get Device ID!", "Can not get Device ID" },
                { "ERROR: Invalid Config", "Can not get Config Data, Maybe Zone Error!" },
                { "ERROR: Can not open http port", "Can not open http port and run streaming server!" },
                { "AUTH Code -2 :denied\nERROR: AUTH Failed", "denied" } };
        P2PManager m = null;
        for (String[] c : cases) {
            // The trailing "late" line checks that reading stops at an error: success must not
            // fire within 300 ms, and the message must not become "late".
            m = startScript(c[0] + "\nAUTH Code 0 :late");
            assertTrue(c[0], error.await(10, SECONDS));
            assertFalse(c[0], success.await(300, MILLISECONDS));
            assertEquals(c[0], c[1], m.getMessage());
        }
        // m holds the last case, so the code is -2 from its AUTH line, not 0 from the ignored late
        // line.
        assertEquals(-2, m.getResponseCode());
    }

    @Test
    public void peerThatCannotBeLaunchedFails() {
        P2PManager m = P2PManager.init(tmp.getRoot() + "/missing", "demo");
        CountDownLatch failed = new CountDownLatch(1);
        m.setErrorEvent(failed::countDown);
        assertFalse(m.start());
        assertEquals("Can not run process", m.getMessage());
        // The count is checked without awaiting, so the error event must already have run by the
        // time start returns false.
        assertEquals(0, failed.getCount());
    }

    @Test
    public void playedUrl() throws Exception {
        // With no end strings only url is added, and the target is appended unencoded, keeping its
        // own "?x=1".
        assertEquals(BASE + "url=" + URL, manager().getPlayedUrl(URL));
        assertEquals(BASE + "m3u8end=%3Fk%3D1&tsend=%26t%3D2&url=" + URL, withEndStrings().getPlayedUrl(URL));
    }

    @Test
    public void vodPlayedUrl() throws Exception {
        assertEquals(BASE + "url=" + URL, manager().getVodPlayedUrl(URL));
        // Only the VOD builder adds type, placed between tsend and url.
        assertEquals(BASE + "m3u8end=%3Fk%3D1&tsend=%26t%3D2&type=vod+1&url=" + URL,
                withEndStrings().getVodPlayedUrl(URL));
    }

    @Test
    public void playedUrl2() throws Exception {
        // Without end strings this builder also gives a plain url parameter; the encoded eurl form
        // appears only in the second case.
        assertEquals(BASE + "url=" + URL, manager().getPlayedUrl2(URL));
        assertEquals(BASE + "m3u8end=%3Fk%3D1&tsend=%26t%3D2&eurl=http%3A%2F%2Fh%2Fa.m3u8%3Fx%3D1",
                withEndStrings().getPlayedUrl2(URL));
    }

    @Test
    public void logWritesDebugLine() {
        P2PManager.log("hello");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("p2p manager");
        // The last entry for the tag is checked, because other code may have logged under it
        // earlier.
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.DEBUG, last.type);
        assertEquals("hello", last.msg);
    }
}
