package com.milato.hihz.cgi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.milato.hihz.vlc.VLCApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Builds the camera's CGI command URLs and sends them. Replies are text lines: "0", "OK", then
 * "key=value" lines; an error reply has no "OK".
 */
public class CameraCommand {

    public static final String CGI_PATH = "/cgi-bin/Config.cgi";
    public static final String ACTION_SET = "set";
    private static final String ACTION_GET = "get";
    private static final String ACTION_DEL = "del";

    public static final String PROPERTY_SSID = "Net.WIFI_AP.SSID";
    public static final String PROPERTY_SSID_S = PROPERTY_SSID + "=";
    public static final String PROPERTY_ENCRYPTION_KEY = "Net.WIFI_AP.CryptoKey";
    public static final String PROPERTY_ENCRYPTION_KEY_S = PROPERTY_ENCRYPTION_KEY + "=";

    /**
     * The camera is the access point, so its address is the gateway of the phone's Wi-Fi.
     * Returns null when there is no gateway.
     */
    public static String getCameraIp() {
        Context context = VLCApplication.getAppContext();
        if (context == null)
            return null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return null;
        DhcpInfo info = wifiManager.getDhcpInfo();
        if (info == null || info.gateway == 0)
            return null;
        int ip = info.gateway;
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * Sends a GET request and returns the reply text with "\n" line ends, or null on any failure
     * or a status other than 200.
     */
    public static String sendRequest(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append("\n");
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Sends urls[0] in the background; subclasses handle the reply in onPostExecute.
     */
    public static class SendRequest extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... urls) {
            return sendRequest(urls[0]);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static String buildArgument(String property, String value) {
        return "property=" + encode(property) + "&value=" + encode(value);
    }

    private static String buildArgument(String property) {
        return "property=" + encode(property);
    }

    public static String buildArgumentList(String[] arguments) {
        StringBuilder builder = new StringBuilder();
        for (String argument : arguments) {
            if (builder.length() > 0)
                builder.append("&");
            builder.append(argument);
        }
        return builder.toString();
    }

    /**
     * Returns http://<camera ip><path>?action=<action>&<argument>, or null when there is no
     * camera address or the URL is malformed.
     */
    public static URL buildRequestUrl(String path, String action, String argument) {
        String ip = getCameraIp();
        if (ip == null)
            return null;
        try {
            return new URL("http://" + ip + path + "?action=" + action + "&" + argument);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static URL commandTimeStampUrl() {
        return buildRequestUrl(CGI_PATH, ACTION_GET, buildArgument("Camera.Preview.MJPEG.TimeStamp"));
    }

    public static URL commandQueryAV1Url() {
        return buildRequestUrl(CGI_PATH, ACTION_GET, buildArgument("Camera.Preview.RTSP.av"));
    }

    public static URL commandGetMenuSettingsValuesUrl() {
        return buildRequestUrl(CGI_PATH, ACTION_GET, buildArgument("Camera.Menu.*"));
    }

    public static URL commandGetSdInformationValuesUrl() {
        return buildRequestUrl(CGI_PATH, ACTION_GET, buildArgument("Camera.Menu.CardInfo.*"));
    }

    public static URL commandWifiInfoUrl() {
        return buildRequestUrl(CGI_PATH, ACTION_GET,
                buildArgumentList(new String[]{buildArgument(PROPERTY_SSID), buildArgument(PROPERTY_ENCRYPTION_KEY)}));
    }

    public static URL commandUpdateUrl(String ssid, String key) {
        return buildRequestUrl(CGI_PATH, ACTION_SET,
                buildArgumentList(new String[]{buildArgument(PROPERTY_SSID, ssid), buildArgument(PROPERTY_ENCRYPTION_KEY, key)}));
    }

    public static URL commandReactivateUrl() {
        return buildRequestUrl(CGI_PATH, ACTION_SET, buildArgument("Net", "reset"));
    }

    public static URL commandSetdeletesinglefileUrl(String name) {
        return buildRequestUrl(CGI_PATH, ACTION_DEL, buildArgument(name));
    }
}
