package com.milato.hihz.cgi;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Camera commands made of one setting, and reading of "key=value" replies.
 */
public class DVRHelper {

    /**
     * Maps the reply's "key=value" lines, split at the first '='. Lines without '=' ("0", "OK")
     * are skipped.
     */
    public static HashMap<String, String> getMenuSettingValues(String reply) {
        HashMap<String, String> map = new HashMap<>();
        for (String line : reply.split("\n")) {
            int index = line.indexOf('=');
            if (index > 0)
                map.put(line.substring(0, index), line.substring(index + 1));
        }
        return map;
    }

    /**
     * Sets the camera clock to the phone's current time.
     */
    public static void syncCameraTime(String reply) {
        String time = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$", Locale.US).format(new Date());
        send("TimeSettings", time, false);
    }

    /**
     * Starts (record) or stops (standby) recording; sync sends on the calling thread.
     */
    public static void setCameraRecord(boolean record, boolean sync) {
        send("Video", record ? "record" : "standby", sync);
    }

    public static void setPlaybackMode(boolean on) {
        send("Playback", on ? "enter" : "exit", false);
    }

    private static void send(String property, String value, boolean sync) {
        URL url = CameraCommand.buildRequestUrl(CameraCommand.CGI_PATH, CameraCommand.ACTION_SET,
                CameraCommand.buildArgument(property, value));
        if (url == null)
            return;
        if (sync)
            CameraCommand.sendRequest(url);
        else
            new CameraCommand.SendRequest().execute(url);
    }
}
