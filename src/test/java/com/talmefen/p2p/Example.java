/*
 * Runs P2PManager end to end in the app's files directory, with the zone taken from the "zone"
 * system property. It starts the peer and waits up to ten seconds for either status callback, then
 * prints the status. It builds the three kinds of play URL from the "url" system property, then
 * stops the manager and polls until the peer no longer runs.
 */
package com.talmefen.p2p;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with P2PManager, under Robolectric; README.md gives the command that runs it.
 * It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        P2PManager m = P2PManager.init(RuntimeEnvironment.getApplication().getFilesDir().getPath(),
                System.getProperty("zone", ""));
        // One latch serves both events, so the wait ends on whichever fires first; the await
        // result is ignored, so a timeout just continues.
        CountDownLatch done = new CountDownLatch(1);
        m.setSuccessEvent(done::countDown);
        m.setErrorEvent(done::countDown);
        boolean started = m.start();
        done.await(10, TimeUnit.SECONDS);
        System.out.println("start: " + started);
        System.out.println("response code: " + m.getResponseCode());
        System.out.println("message: " + m.getMessage());
        System.out.println("http port: " + m.getHttpPort());
        System.out.println("device ID: " + m.getDeviceID());
        System.out.println("running: " + m.isRunning());

        String url = System.getProperty("url", "");
        // These setters run before the URL builders so the end strings and play type appear as
        // query parameters in the printed URLs.
        m.set_m3u8_endstring(".m3u8");
        m.set_ts_endstring(".ts");
        m.set_playtype_string("vod");
        System.out.println("play URL: " + m.getPlayedUrl(url));
        System.out.println("VOD play URL: " + m.getVodPlayedUrl(url));
        System.out.println("encoded play URL: " + m.getPlayedUrl2(url));

        m.stop();
        // The loop gives the peer at most 100 polls of 100 ms, about ten seconds, to stop running.
        for (int i = 0; i < 100 && m.isRunning(); i++)
            Thread.sleep(100);
        System.out.println("after stop, running: " + m.isRunning());
        System.out.println("after stop, get() is null: " + (P2PManager.get() == null));
    }
}
