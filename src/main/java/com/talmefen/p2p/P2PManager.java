/*
 * Installs a bundled peer executable, runs it, and builds local playlist URLs that point at the
 * HTTP server it opens. init copies the executables into a given directory and creates the shared
 * instance that get() returns. start launches the peer and spawns a thread that parses its
 * standard output into the response code, message, port and device ID fields, then fires the error
 * or success callback. isRunning checks the peer's pid files, stop asks the executable to shut
 * down and clears the shared instance, and the URL builders combine httpPort with the suffix
 * strings set beforehand.
 */
package com.talmefen.p2p;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

@SuppressLint("NewApi") public class P2PManager {
    private P2PManager() {
    }

    public static void log(String msg) {
        Log.d("p2p manager", msg);
    }

    /**
     * Holds the instance made by the latest init; get returns null before init and after stop.
     */
    private static P2PManager _manager = null;

    public static P2PManager get() {
        return _manager;
    }

    private String path;
    private String zone;

    public static P2PManager init(String path, String zone) {
        _manager = new P2PManager();
        _manager.path = path;
        _manager.zone = zone;
        // The executable is copied from the class resources only when the target is missing or not
        // executable; otherwise its exec bit is just set again.
        File check_file = new File(path + "/vodpeer.e");
        if (!check_file.exists() || !check_file.canExecute()) {
            try (InputStream is = P2PManager.class
                        .getResourceAsStream("vodpeer_andr.e");
                    FileOutputStream fos = new FileOutputStream(path
                            + "/vodpeer.e")) {
                // Copies in 10240-byte chunks; the loop ends when read returns -1 at end of
                // stream, or 0.
                byte[] b = new byte[10240];
                int l = is.read(b);
                while (l > 0) {
                    fos.write(b, 0, l);
                    l = is.read(b);
                }
                is.close();
                fos.flush();
                fos.close();
                boolean r = check_file.setExecutable(true);
                log("set exec : " + r);

            } catch (IOException e) {
                log("init vodpeer failed! " + e.getLocalizedMessage());
            }
        } else {
            check_file.setExecutable(true);
        }

        // The updater gets the same copy step, but an existing executable one is left untouched,
        // with no else branch.
        check_file = new File(path + "/vodpeer.e.updater");
        if (!check_file.exists() || !check_file.canExecute()) {
            try (InputStream is = P2PManager.class
                        .getResourceAsStream("vodpeer.e.updater");
                    FileOutputStream fos = new FileOutputStream(path
                            + "/vodpeer.e.updater")) {
                byte[] b = new byte[10240];
                int l = is.read(b);
                while (l > 0) {
                    fos.write(b, 0, l);
                    l = is.read(b);
                }
                is.close();
                fos.flush();
                fos.close();
                boolean r = check_file.setExecutable(true);
                log("set exec : " + r);

            } catch (IOException e) {
                log("init vodpeer failed! " + e.getLocalizedMessage());
            }
        }

        return _manager;
    }

    private Runnable errorEvent = null;
    private Runnable successEvent = null;

    /**
     * Written by the output reader thread and read by callers, hence volatile; it stays -1 until
     * an AUTH Code line arrives.
     */
    private volatile int responseCode = -1;
    private volatile String message;

    /**
     * Default port used by the URL builders until the peer prints a HTTPPORT line.
     */
    private volatile int httpPort = 14188;
    private volatile String deviceID;

    public int getHttpPort() {
        return httpPort;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setErrorEvent(Runnable e) {
        errorEvent = e;
    }

    public void setSuccessEvent(Runnable e) {
        successEvent = e;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    Process process = null;

    /**
     * Returns true as soon as the process launches, before any status line is read, so
     * authentication results arrive later through the callbacks. On launch failure the error
     * callback runs on the calling thread instead.
     */
    public boolean start() {
        ProcessBuilder processBuilder = new ProcessBuilder(
                path + "/vodpeer.e", "-zone", zone, "-c", path);
        // The peer runs with path as its working directory and also receives path after -c,
        // together with the zone.
        processBuilder.directory(new File(path));
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            log("start cmd err: " + e.getLocalizedMessage());
            e.printStackTrace();
            message = "Can not run process";
            if (errorEvent != null)
                errorEvent.run();
            return false;
        }

        // watch the peer's output for status lines
        final InputStream is = process.getInputStream();
        // Callbacks fire on this thread, not the caller's. Each error line runs errorEvent and
        // ends reading, so later lines such as HTTPPORT are not parsed; AUTH Failed leaves message
        // at its last value.
        Thread thr = new Thread(new Runnable() {

            @Override
            public void run() {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        is), 1024);
                String l = null;
                try {
                    while ((l = br.readLine()) != null) {
                        // ERROR: Can not get Device ID!
                        if (l.indexOf("ERROR: Can not get Device ID") >= 0) {
                            message = "Can not get Device ID";
                            if (errorEvent != null)
                                errorEvent.run();
                            break;
                        }

                        if (l.indexOf("AUTH Code ") >= 0) {
                            // The code is taken from index 10, just past the 10-character "AUTH
                            // Code " prefix, up to the first " :". For example "AUTH Code 200 :OK"
                            // gives responseCode 200 and message "OK". A negative code still
                            // stores the message but skips successEvent.
                            int endPos = l.indexOf(" :");
                            responseCode = Integer.parseInt(l.substring(10,
                                    endPos));
                            message = l.substring(endPos + 2);
                            if (responseCode >= 0 && successEvent != null)
                                successEvent.run();
                        }

                        if (l.indexOf("ERROR: AUTH Failed") >= 0) {
                            if (errorEvent != null)
                                errorEvent.run();
                            break;
                        }

                        if (l.indexOf("ERROR: Invalid Config") >= 0) {
                            message = "Can not get Config Data, Maybe Zone Error!";
                            if (errorEvent != null)
                                errorEvent.run();
                            break;
                        }

                        if (l.indexOf("ERROR: Can not open http port") >= 0) {
                            message = "Can not open http port and run streaming server!";
                            if (errorEvent != null)
                                errorEvent.run();
                            break;
                        }

                        if (l.indexOf("HTTPPORT: ") >= 0) {
                            // Parses from index 10, past the 10-character prefix, so "HTTPPORT:
                            // 14188" yields 14188.
                            httpPort = Integer.parseInt(l.substring(10));
                        }

                        if (l.indexOf("DEVICEID: ") >= 0) {
                            // "DEVICEID: " is also 10 characters long.
                            deviceID = l.substring(10);
                        }
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

        });
        thr.start();
        return true;
    }

    public void stop() {

        // Starts a second run of the executable with -stop rather than ending process; it does not
        // wait for that run and ignores a launch failure.
        ProcessBuilder processBuilder = new ProcessBuilder(
                path + "/vodpeer.e", "-stop", "-c", path);
        processBuilder.directory(new File(path));
        try {
            processBuilder.start();
        } catch (IOException e) {
        }
        // After this, get() returns null until init is called again.
        _manager = null;
    }

    /**
     * Returns true only when the pid file names a process whose working directory holds a peer.pid
     * with matching content. A missing, empty or unreadable file gives false.
     */
    public boolean isRunning() {
        StringBuffer pid;
        StringBuffer pid2;
        try {
            // the peer is running if the pid file in its working directory matches
            FileReader fr = new FileReader(path + "/peer.pid");
            // Reads at most 100 characters in a single read call.
            char[] buf = new char[100];
            int len = fr.read(buf);
            fr.close();
            if (len < 0)
                return false;
            pid = new StringBuffer();
            pid.append(buf, 0, len);

            // The first file's text is used as a /proc entry; its cwd link resolves to that
            // process's working directory.
            fr = new FileReader("/proc/" + pid + "/cwd/peer.pid");
            len = fr.read(buf);
            fr.close();
            if (len < 0)
                return false;
            pid2 = new StringBuffer();
            pid2.append(buf, 0, len);

            // Matches when the second file's text occurs within the first, e.g. "1234" inside
            // "1234".
            if (pid.indexOf(new String(pid2)) >= 0)
                return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Empty suffixes make every URL builder fall back to the plain url-only form.
     */
    String m3u8_end = "";
    String ts_end = "";
    String playtype = "";

    public void set_m3u8_endstring(String e) {
        m3u8_end = e;
    }

    public void set_ts_endstring(String e) {
        ts_end = e;
    }

    public void set_playtype_string(String e) {
        playtype = e;
    }

    public void prepare(String url) {

    }

    public void pauseDownloading() {

    }

    public String getPlayedUrl(String url) {
        // With m3u8_end ".m3u8" and ts_end ".ts" this gives
        // ...play.m3u8?m3u8end=.m3u8&tsend=.ts&url= followed by url exactly as given. The
        // one-argument URLEncoder.encode uses the platform default encoding.
        if (m3u8_end != null && !m3u8_end.isEmpty()) {
            return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?"
                    + "m3u8end=" + URLEncoder.encode(m3u8_end) + "&tsend="
                    + URLEncoder.encode(ts_end) + "&url=" + url;
        } else {
            return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?"
                    + "url=" + url;
        }
    }

    public String getVodPlayedUrl(String url) {
        // Same as getPlayedUrl plus a type parameter from set_playtype_string; the fallback form
        // drops type.
        if (m3u8_end != null && !m3u8_end.isEmpty()) {
            return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?"
                    + "m3u8end=" + URLEncoder.encode(m3u8_end) + "&tsend="
                    + URLEncoder.encode(ts_end) + "&type="
                    + URLEncoder.encode(playtype) + "&url=" + url;
        } else {
            return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?"
                    + "url=" + url;
        }
    }

    public String getPlayedUrl2(String url) {

        // Sends the url encoded under eurl instead of as given under url; the fallback still uses
        // url as given.
        if (m3u8_end != null && !m3u8_end.isEmpty()) {
            return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?"
                    + "m3u8end=" + URLEncoder.encode(m3u8_end) + "&tsend="
                    + URLEncoder.encode(ts_end) + "&eurl="
                    + URLEncoder.encode(url);
        } else {
            return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?"
                    + "url=" + url;
        }
    }
}
