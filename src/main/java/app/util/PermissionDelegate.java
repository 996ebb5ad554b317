package app.util;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.mitefen.helper.activity.GetScreenShotActivity;

import java.util.List;

import app.net.HttpRequest;
import app.permission.PermissionUtils;

/** Requests PermissionUtils.instance's denied permissions inside UtilsTransActivity. */
public final class PermissionDelegate extends UtilsTransActivity.TransActivityDelegate {
    public static final PermissionDelegate INSTANCE = new PermissionDelegate();

    @Override
    public void onCreated(UtilsTransActivity activity, Bundle savedInstanceState) {
        List<?> denied = (List<?>) PermissionUtils.instance.deniedPermissions;
        activity.requestPermissions(denied.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(UtilsTransActivity activity, int requestCode, String[] permissions,
            int[] grantResults) {
        activity.finish();
        PermissionUtils utils = PermissionUtils.instance;
        HttpRequest callback = (HttpRequest) utils.pendingCallback;
        utils.pendingCallback = null;
        if (callback == null) {
            return;
        }
        // A cancelled request comes back with no results and counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && ((List<?>) utils.undeclaredPermissions).isEmpty()) {
            callback.onGranted();
        } else {
            ToastHelper.show("请允许申请的权限，否则无法录屏");
            ((GetScreenShotActivity) callback.connection).finish();
        }
    }

    // One instance, also after the extra is read back.
    private Object readResolve() {
        return INSTANCE;
    }
}
