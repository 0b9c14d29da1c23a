// Stand-in for the Wi-Fi dash camera (a device that can't be had here): an HTTP server on
// 127.0.0.1:80 answering /cgi-bin/Config.cgi as the app speaks it, from state it keeps, and
// serving, listing and deleting the files of a folder.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves one folder over HTTP and answers Config.cgi commands from the public fields, which the
 * constructor seeds and set commands change. Each request runs on a pooled thread, and cgi is
 * synchronized so commands read and change the fields one at a time. A get or set query may name
 * several properties, answered in turn, and each set needs its value parameter right after it. Any
 * failure, including a missing dir count, turns the whole reply into the 709 error, even after
 * earlier sets took effect. cam=1 lists the R side. stop needs start first.
 */
public class CameraStub {
    public final File folder;
    public final Map<String, String> settings = new LinkedHashMap<>();
    public final Map<String, String> cardInfo = new LinkedHashMap<>();
    public String ssid = "CAMERA-WIFI";
    public String key = "12345678";
    /** Last clock set by TimeSettings; null until set (then the timestamp reports the host time). */
    public LocalDateTime clock;
    public boolean recording = true;
    public boolean playback;
    /** RTSP stream type, 1..4. */
    public int av = 1;
    /** How many times Net=reset was received. */
    public int resets;

    private HttpServer server;
    private ExecutorService executor;

    public CameraStub(File folder) {
        this.folder = folder;
        settings.put("LoopingVideo", "1MIN");
        settings.put("ParkingMonitor", "ENABLE");
        settings.put("VoiceSwitch", "ON");
        settings.put("TVSystem", "NTSC");
        settings.put("MemoryType", "SDCARD");
        settings.put("Videores", "1080P30");
        settings.put("FWversion", "V1.0.0-STUB");
        // As the settings tab reads them: total GB, free GB, erase count, remaining life %.
        cardInfo.put("LifeTimeTotal", "32");
        cardInfo.put("RemainLifeTime", "28");
        cardInfo.put("RemainWrGBNum", "120");
        cardInfo.put("SizeOfDevSMART", "95");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cgi-bin/Config.cgi")) {
                String body;
                try {
                    body = cgi(ex.getRequestURI().getRawQuery());
                } catch (RuntimeException e) {
                    body = ERROR;
                }
                reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path);
            if (file.isFile())
                reply(ex, 200, Files.readAllBytes(file.toPath()));
            else
                reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Answers one command; the query's parameters are kept in order, repeats included. */
    synchronized String cgi(String query) throws IOException {
        List<String[]> params = new ArrayList<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                params.add(new String[]{pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8")});
        }
        String action = value(params, "action");
        StringBuilder out = new StringBuilder("0\nOK\n");
        if ("dir".equals(action))
            return dir(value(params, "property"), value(params, "format"), Integer.parseInt(value(params, "count")),
                    Integer.parseInt(value(params, "from")), "1".equals(value(params, "cam")) ? "R" : "F");
        if ("del".equals(action)) {
            File file = new File(folder, value(params, "property"));
            return file.isFile() && file.delete() ? out.toString() : ERROR;
        }
        if (!"get".equals(action) && !"set".equals(action) || value(params, "property") == null)
            return ERROR;
        for (int i = 0; i < params.size(); i++) {
            if (!params.get(i)[0].equals("property"))
                continue;
            String property = params.get(i)[1];
            if ("get".equals(action)) {
                if (!get(property, out))
                    return ERROR;
            } else if (i + 1 >= params.size() || !params.get(i + 1)[0].equals("value")
                    || !set(property, params.get(i + 1)[1])) {
                return ERROR;
            }
        }
        return out.toString();
    }

    private static final String ERROR = "709\n?\n";

    private static String value(List<String[]> params, String name) {
        for (String[] p : params)
            if (p[0].equals(name))
                return p[1];
        return null;
    }

    /** Adds every value the property names (exact, its sub-values, or a ".*" group); false if none. */
    private boolean get(String property, StringBuilder out) {
        Map<String, String> all = new LinkedHashMap<>();
        LocalDateTime now = clock != null ? clock : LocalDateTime.now();
        String ts = "Camera.Preview.MJPEG.TimeStamp.";
        all.put(ts + "year", "" + now.getYear());
        all.put(ts + "month", "" + now.getMonthValue());
        all.put(ts + "day", "" + now.getDayOfMonth());
        all.put(ts + "hour", "" + now.getHour());
        all.put(ts + "minute", "" + now.getMinute());
        all.put(ts + "second", "" + now.getSecond());
        all.put("Camera.Preview.RTSP.av", "" + av);
        for (Map.Entry<String, String> e : settings.entrySet())
            all.put("Camera.Menu." + e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : cardInfo.entrySet())
            all.put("Camera.Menu.CardInfo." + e.getKey(), e.getValue());
        all.put("Net.WIFI_AP.SSID", ssid);
        all.put("Net.WIFI_AP.CryptoKey", key);
        boolean found = false;
        for (Map.Entry<String, String> e : all.entrySet()) {
            String k = e.getKey();
            boolean group = property.endsWith(".*") && k.startsWith(property.substring(0, property.length() - 1))
                    && k.indexOf('.', property.length() - 1) < 0;
            if (k.equals(property) || k.startsWith(property + ".") || group) {
                out.append(k).append('=').append(e.getValue()).append('\n');
                found = true;
            }
        }
        return found;
    }

    private boolean set(String property, String value) {
        switch (property) {
            case "Net.WIFI_AP.SSID": ssid = value; return true;
            case "Net.WIFI_AP.CryptoKey": key = value; return true;
            case "Net": if (!value.equals("reset")) return false; resets++; return true;
            case "Video": if (!value.matches("record|standby")) return false; recording = value.equals("record"); return true;
            case "Playback": if (!value.matches("enter|exit")) return false; playback = value.equals("enter"); return true;
            case "SD0":
                if (!value.equals("format")) return false;
                File[] files = folder.listFiles();
                for (File f : files == null ? new File[0] : files)
                    delete(f);
                return true;
            case "TimeSettings":
                try {
                    clock = LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy$MM$dd$HH$mm$ss$"));
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            default:
                if (!settings.containsKey(property)) return false;
                settings.put(property, value);
                return true;
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    /** Lists <folder>/<dir>/<F|R>/ sorted by name, count files from offset from, as XML. */
    private String dir(String dir, String format, int count, int from, String side) {
        if (!Arrays.asList("DCIM", "Photo", "Event").contains(dir))
            return ERROR;
        File[] files = new File(folder, dir + "/" + side).listFiles(File::isFile);
        List<File> list = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            String ext = ext(f);
            if (format == null || format.equals("all") || ext.equals(format) || (format.equals("jpeg") && ext.equals("jpg")))
                list.add(f);
        }
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + dir + ">\n");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int amount = 0;
        for (int i = from; i < list.size() && amount < count; i++, amount++) {
            File f = list.get(i);
            xml.append("<file><name>").append(escape("/" + dir + "/" + side + "/" + f.getName()))
                    .append("</name><format>").append(escape(ext(f))).append("</format><size>").append(f.length())
                    .append("</size><time>").append(time.format(new Date(f.lastModified()))).append("</time></file>\n");
        }
        return xml.append("<amount>").append(amount).append("</amount>\n</").append(dir).append(">\n").toString();
    }

    private static String ext(File f) {
        String name = f.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
