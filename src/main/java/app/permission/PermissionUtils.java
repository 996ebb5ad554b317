/*
 * Collects Android permission and app-settings helpers with lazily built shared objects and a
 * cleanup pass for saved download tasks. The getters create each object once under the instance
 * lock, and most of them build the thread pool first. getTaskManager runs processTasks on the new
 * manager's queue, which resets interrupted tasks, moves finished temp files into place and drops
 * tasks it cannot resume. requestPermissions expands group names into manifest permissions and
 * splits them into granted and denied. It then either settles the pending callback or opens a
 * transparent activity to ask the user. The same untyped fields hold lazily built objects in the
 * getters and permission lists in requestPermissions, so the role a field plays depends on which
 * methods have run.
 */
package app.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.mitefen.helper.activity.GetScreenShotActivity;
import com.blankj.utilcode.util.UtilsTransActivity;

import app.compat.PermissionChecker;
import app.concurrent.ThreadPool;
import app.constants.PermissionGroups;
import app.download.DownloadComponents;
import app.log.LogLevel;
import app.log.Logger;
import app.model.DownloadTask;
import app.net.HttpRequest;
import app.render.MultiRoleHandler;
import app.task.TaskListener;
import app.task.TaskManager;
import app.task.TaskQueue;
import app.util.AppContext;
import app.util.PermissionDelegate;
import app.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class PermissionUtils {

    public static PermissionUtils instance;

    /**
     * getThreadPool stores a ThreadPool here, while requestPermissions reads this field as the
     * String[] of names to request.
     */
    public Object threadPool;
    /**
     * Holds either the ThreadPool built by openUrlConnection or, after requestPermissions, an
     * insertion-ordered set of declared permissions.
     */
    public Object requestedPermissions;
    public Object deniedPermissions;
    /**
     * Volatile so that the unlocked first read in getTaskManager sees a fully stored object.
     */
    public volatile Object grantedPermissions;
    public Object undeclaredPermissions;
    public Object extraList;
    /**
     * When set, requestPermissions settles it once nothing is denied and then clears it.
     */
    public Object pendingCallback;



    /**
     * Return whether it is granted the overlay permission.
     *
     * @return {@code true}: yes<br>{@code false}: no
     */
    public static boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(AppContext.getContext());
    }

    /**
     * 打开本应用的详情设置页
     */
    public static void openAppSettings() {
        // The "package:" URI makes the details screen open for this app rather than a list of
        // apps.
        Uri packageURI = Uri.parse("package:" + AppContext.getContext().getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);

        // The start comes from the application context, not an Activity, so a new task is
        // required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns quietly when nothing can handle the intent, so startActivity is never reached
        // with an unresolvable intent.
        if (!AppContext.isIntentAvailable(intent)) {
            return;
        }
        AppContext.getContext().startActivity(intent);
    }

    // Resets interrupted tasks, moves finished temp files into place and removes the tasks that are not kept
    public static void processTasks(TaskQueue queue) {
        Iterator iterator = queue.iterator();
        DownloadComponents.holder.getFileCache();
        try {
            while (iterator.hasNext()) {
                DownloadTask downloadTask = (DownloadTask) iterator.next();
                byte status = downloadTask.getStatus();
                AtomicLong downloadedBytes = downloadTask.downloadedBytes;
                // Only the local copy of the status is read once; the other checks re-read it. For
                // example, status 1 with 0 bytes stays 1, while status 1 with 500 bytes becomes
                // -2, just like 3, 2 and -1.
                if (status == 3 || downloadTask.getStatus() == 2 || downloadTask.getStatus() == -1
                        || downloadTask.getStatus() == 1 && downloadedBytes.get() > 0L) {
                    downloadTask.setStatus((byte) -2);
                }

                // A task with no temp path skips both checks below and is removed.
                String tempPath = downloadTask.getTempFilePath();
                if (tempPath != null) {
                    File file = new File(tempPath);
                    // A temp file is moved only when the target does not exist yet, so an existing
                    // target file is left alone.
                    if (downloadTask.getStatus() == -2 && Logger.isTempFileValid(downloadTask, downloadTask.path)) {
                        File targetFile = new File(downloadTask.getTargetFilePath());
                        if (!targetFile.exists() && file.exists()) {
                            file.renameTo(targetFile);
                        }
                    }

                    // Keeps a task unless it is status 1 with no bytes, and only if
                    // Logger.isResumable accepts it and the temp file is absent. A temp file
                    // renamed just above counts as absent, so that task is kept.
                    if ((downloadTask.getStatus() != 1 || downloadedBytes.get() > 0L)
                            && Logger.isResumable(downloadTask.id, downloadTask) && !file.exists()) {
                        int oldId = downloadTask.id;
                        // The id is recomputed from url, path and directory flag, and the queue is
                        // re-keyed before update so the entry is stored under the current id.
                        int newId = MultiRoleHandler.hashKey(downloadTask.url, downloadTask.path, downloadTask.isDirectory);
                        if (newId != oldId) {
                            downloadTask.id = newId;
                            queue.replaceId(oldId, downloadTask);
                        }

                        queue.update(downloadTask);
                        continue;
                    }
                }
                // Removal goes through the iterator, so the loop stays valid while the queue
                // shrinks.
                iterator.remove();
            }
        } finally {
            // Runs even if a task check throws, so queue.finish is always reached.
            Logger.print(LogLevel.DEBUG);
            queue.finish();
        }
    }

    /**
     * Uses double-checked locking: the fast path returns without locking once a manager is stored.
     */
    public TaskListener getTaskManager() {
        if (this.grantedPermissions != null) {
            return (TaskManager)this.grantedPermissions;
        } else {
            synchronized(this) {
                if (this.grantedPermissions == null) {
                    // The pool is built first, and taking the same monitor again here is allowed
                    // because Java locks are reentrant.
                    this.getThreadPool();
                    TaskManager manager = new TaskManager();
                    // This runs once, inside the lock, and the manager is stored only afterwards, so
                    // no caller gets the manager before its queue has been cleaned.
                    processTasks(manager.getQueue());
                    this.grantedPermissions = manager;
                }

            }

            return (TaskManager)this.grantedPermissions;
        }
    }

    /**
     * Builds the pool once under the instance lock; later calls return the stored pool.
     */
    public ThreadPool getThreadPool() {
        if (this.threadPool != null) {
            return (ThreadPool)this.threadPool;
        } else {
            synchronized(this) {
                if (this.threadPool == null) {

                    this.threadPool = new ThreadPool(16);
                }

            }

            return (ThreadPool)this.threadPool;
        }
    }
    public static HttpRequest requestCallback;

    /**
     * Builds its own ThreadPool once, after ensuring the main pool exists, then wraps a new URL
     * connection in an HttpRequest.
     */
    public HttpRequest openUrlConnection(String address) throws IOException {
        if (this.requestedPermissions == null) {
            synchronized(this) {
                if (this.requestedPermissions == null) {

                    this.getThreadPool();
                    this.requestedPermissions = new ThreadPool(13);
                }

            }
        }

        ((ThreadPool)this.requestedPermissions).getClass();
        // A malformed address throws MalformedURLException, which is an IOException.
        // openConnection only creates the connection object and does not connect.
        URL url = new URL(address);
        HttpRequest request = new HttpRequest(17);
        request.connection = url.openConnection();
        return request;
    }

    /**
     * Same create-once pattern as getThreadPool, with its own field and constructor argument.
     */
    public MultiRoleHandler getFileCache() {
        if (this.undeclaredPermissions != null) {
            return (MultiRoleHandler)this.undeclaredPermissions;
        } else {
            synchronized(this) {
                if (this.undeclaredPermissions == null) {
                    this.getThreadPool();
                    this.undeclaredPermissions = new MultiRoleHandler(15);
                }

            }

            return (MultiRoleHandler)this.undeclaredPermissions;
        }
    }

    /**
     * Like getFileCache but stored in a separate field, so the two handlers are distinct objects.
     */
    public MultiRoleHandler getDiskCache() {
        if (this.deniedPermissions != null) {
            return (MultiRoleHandler)this.deniedPermissions;
        } else {
            synchronized(this) {
                if (this.deniedPermissions == null) {

                    this.getThreadPool();
                    this.deniedPermissions = new MultiRoleHandler(16);
                }

            }

            return (MultiRoleHandler)this.deniedPermissions;
        }
    }


    public static HttpRequest permissionCallback;


    public void requestPermissions() {
        // here the first slot holds the requested permission names
        String[] permissions = (String[]) this.threadPool;

        // With null or empty input, only a warning is logged and every field keeps its current
        // value.
        if (permissions != null && permissions.length > 0) {
            // Each call replaces all five collections, so results from an earlier call are
            // discarded.
            this.requestedPermissions = new LinkedHashSet<String>();
            this.deniedPermissions = new ArrayList<String>();
            this.grantedPermissions = new ArrayList<String>();
            this.undeclaredPermissions = new ArrayList<String>();
            this.extraList = new ArrayList<String>();
            List<String> availables = new ArrayList<String>();
            List<String> undecl = new ArrayList<String>();
            String pkgName = AppContext.getContext().getPackageName();
            PackageManager pm = AppContext.getContext().getPackageManager();

            List<String> declaredList;
            try {
                // GET_PERMISSIONS fills requestedPermissions from the manifest. It may be null,
                // and a lookup failure is treated as an empty list, which makes every name
                // undeclared.
                PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                String[] perms = packageInfo.requestedPermissions;
                declaredList = (perms == null) ? Collections.<String>emptyList() : Arrays.asList(perms);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                declaredList = Collections.<String>emptyList();
            }

            for (String permission : permissions) {
                // A null name maps to no permissions, so it ends up in the undeclared list as
                // null. The guard also keeps the string switch from throwing on null.
                String[] mappedPerms = (permission == null) ? new String[0] : new String[]{permission};
                if (permission != null) {
                    // Group names expand to arrays from PermissionGroups; any other string is
                    // checked as a single permission name.
                    switch (permission) {
                        case "ACTIVITY_RECOGNITION": mappedPerms = PermissionGroups.ACTIVITY_RECOGNITION; break;
                        case "CALENDAR": mappedPerms = PermissionGroups.CALENDAR; break;
                        case "CAMERA": mappedPerms = PermissionGroups.CAMERA; break;
                        case "CONTACTS": mappedPerms = PermissionGroups.CONTACTS; break;
                        case "LOCATION": mappedPerms = PermissionGroups.LOCATION; break;
                        case "MICROPHONE": mappedPerms = PermissionGroups.MICROPHONE; break;
                        // Below Android 8.0 the legacy phone set is used.
                        case "PHONE": mappedPerms = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                ? PermissionGroups.PHONE_LEGACY : PermissionGroups.PHONE; break;
                        case "SENSORS": mappedPerms = PermissionGroups.SENSORS; break;
                        case "SMS": mappedPerms = PermissionGroups.SMS; break;
                        case "STORAGE": mappedPerms = PermissionGroups.STORAGE; break;
                    }
                }

                // A name counts as declared if at least one of its permissions is in the manifest,
                // and only the declared ones are requested.
                boolean declared = false;
                for (String per : mappedPerms) {
                    if (declaredList.contains(per)) {
                        availables.add(per);
                        declared = true;
                    }
                }
                if (!declared) {
                    undecl.add(permission);
                    Log.e("PermissionUtils", "U should add the permission of " + permission + " in manifest.");
                }
            }


            ((LinkedHashSet) this.requestedPermissions).addAll(availables);
            ((ArrayList) this.undeclaredPermissions).addAll(undecl);

            // The set dropped duplicates shared between groups, so each permission is checked
            // once, in first-seen order.
            for (Object requested : ((LinkedHashSet) this.requestedPermissions)) {
                String permissionName = (String) requested;
                if (PermissionChecker.checkPermission(AppContext.getContext(), permissionName) == PackageManager.PERMISSION_GRANTED) {
                    ((ArrayList) this.grantedPermissions).add(permissionName);
                } else {
                    ((ArrayList) this.deniedPermissions).add(permissionName);
                }
            }

            // An undeclared name blocks onGranted even when every declared permission is granted.
            // For example, with CAMERA granted and one undeclared name, a toast asks the user to
            // allow the permissions needed for recording and the activity closes.
            if (((ArrayList) this.deniedPermissions).isEmpty()) {
                if (this.pendingCallback != null) {
                    if (((List) this.undeclaredPermissions).isEmpty()) {
                        ((HttpRequest) this.pendingCallback).onGranted();
                    } else {
                        HttpRequest pendingCallback = (HttpRequest) this.pendingCallback;
                        ToastHelper.show("请允许申请的权限，否则无法录屏");
                        // The callback's connection field is expected to hold the activity to
                        // close.
                        GetScreenShotActivity activity = (GetScreenShotActivity) pendingCallback.connection;
                        activity.finish();
                    }
                    // Cleared so the same callback is settled at most once.
                    this.pendingCallback = null;
                }
            } else {


                // At least one permission is denied, so a transparent activity is started with the
                // delegate and TYPE 1. NEW_TASK is needed because the application context starts
                // it, and pendingCallback stays set for later.
                PermissionDelegate delegate = PermissionDelegate.INSTANCE;
                Context context = AppContext.getContext();

                Intent launchIntent = new Intent(context, UtilsTransActivity.class);
                launchIntent.putExtra("extra_delegate", delegate);
                launchIntent.putExtra("TYPE", 1);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }



        } else {
            Log.w("PermissionUtils", "No permissions to request.");
        }

    }
}
