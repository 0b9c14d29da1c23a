package tw.com.a_i_t.IPCamViewer;

/**
 * A file on the camera. Nodes with the same path are equal.
 */
public class FileNode {

    public enum Format {all, jpeg, jpg, avi, mov, mp4, ts}

    /** Path from the camera root, starting with "/". */
    public String mName;
    public long mSize;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String mTime;
    public Format mFormat;
    public boolean mSelected;

    public FileNode(String name, Format format, long size, String time) {
        mName = name;
        mFormat = format;
        mSize = size;
        mTime = time;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileNode && mName.equals(((FileNode) o).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }
}
