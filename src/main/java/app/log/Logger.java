package app.log;

import android.util.Log;

import java.io.File;

import app.model.DownloadTask;

/** Checks and log lines of the download task store. */
public final class Logger {
    /** The temp file exists and holds exactly the bytes recorded as downloaded. */
    public static boolean isTempFileValid(DownloadTask task, String path) {
        if (path == null || task.getTempFilePath() == null) {
            return false;
        }
        File temp = new File(task.getTempFilePath());
        return temp.isFile() && temp.length() == task.downloadedBytes.get();
    }

    /** A task can be resumed when it has an id, an address and a place to write to. */
    public static boolean isResumable(int id, DownloadTask task) {
        return id != 0 && task.url != null && !task.url.isEmpty() && task.path != null;
    }

    public static void print(LogLevel level) {
        Log.println(level.priority, "TaskQueue", "download tasks processed");
    }
}
