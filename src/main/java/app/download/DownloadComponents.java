package app.download;

import app.permission.PermissionUtils;

public final class DownloadComponents {
    /** The instance that serves the download components (file cache, task manager ...). */
    public static final PermissionUtils holder = new PermissionUtils();
}
