package tw.com.a_i_t.IPCamViewer;

import com.milato.hihz.cgi.CameraCommand;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the camera's files in batches of count with action=dir. Each call keeps its batch for
 * getFileList(); the listing is completed once a batch comes back short or a request fails.
 */
public class FileBrowser {

    private final URL mUrl;
    private final int mCount;
    private List<FileNode> mFileList = new ArrayList<>();
    private boolean mCompleted;

    /** url is http://<camera ip>/cgi-bin/Config.cgi */
    public FileBrowser(URL url, int count) {
        mUrl = url;
        mCount = count;
    }

    /**
     * Fetches up to count files of directory (DCIM, Photo, Event) for camera camId starting at
     * from, and returns the offset of the next batch.
     */
    public int retrieveFileList(int camId, String directory, FileNode.Format format, int from) {
        List<FileNode> list = new ArrayList<>();
        try {
            String reply = CameraCommand.sendRequest(new URL(mUrl + "?action=dir&property=" + directory
                    + "&format=" + format.name() + "&count=" + mCount + "&from=" + from + "&cam=" + camId));
            if (reply == null)
                throw new Exception("no reply");
            int start = reply.indexOf("<file>");
            while (start >= 0) {
                int end = reply.indexOf("</file>", start);
                String file = reply.substring(start, end);
                list.add(new FileNode(tag(file, "name"), format(tag(file, "format")),
                        Long.parseLong(tag(file, "size").trim()), tag(file, "time")));
                start = reply.indexOf("<file>", end);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mFileList = new ArrayList<>();
            mCompleted = true;
            return from;
        }
        mFileList = list;
        mCompleted = list.size() < mCount;
        return from + list.size();
    }

    private static String tag(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        if (start < 0)
            throw new IllegalArgumentException("no <" + name + ">");
        start += name.length() + 2;
        String text = xml.substring(start, xml.indexOf("</" + name + ">", start));
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static FileNode.Format format(String text) {
        try {
            return FileNode.Format.valueOf(text.trim().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return FileNode.Format.all;
        }
    }

    public List<FileNode> getFileList() {
        return mFileList;
    }

    public boolean isCompleted() {
        return mCompleted;
    }
}
