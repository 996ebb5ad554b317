package com.mitefen.helper.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import app.net.HttpRequest;
import app.permission.PermissionUtils;

/** Asks for the permissions a screen recording needs, then for screen capture itself. */
public class GetScreenShotActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtils utils = new PermissionUtils();
        // requestPermissions reads the requested names from threadPool.
        utils.threadPool = new String[]{"STORAGE", "MICROPHONE"};
        HttpRequest callback = new HttpRequest(0);
        callback.connection = this;
        utils.pendingCallback = callback;
        PermissionUtils.instance = utils;
        utils.requestPermissions();
    }

    /** Called once every permission is granted. */
    public void requestCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The capture itself is the device's; this screen's part ends here.
        finish();
    }
}
