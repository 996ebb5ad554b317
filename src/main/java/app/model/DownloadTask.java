package app.model;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/** A stored download; the file is written to the temp path and moved to the target when done. */
public final class DownloadTask {
    public int id;
    public String url;
    public String path;
    public boolean isDirectory;
    private byte status;
    public final AtomicLong downloadedBytes = new AtomicLong();

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    /** The path itself, or for a directory the url's last segment inside it. */
    public String getTargetFilePath() {
        if (path == null) {
            return null;
        }
        return isDirectory ? new File(path, url.substring(url.lastIndexOf('/') + 1)).getPath() : path;
    }

    public String getTempFilePath() {
        String target = getTargetFilePath();
        return target == null ? null : target + ".temp";
    }
}
