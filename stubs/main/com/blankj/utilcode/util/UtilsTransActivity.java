/*
 * Stand-in for the outside library's UtilsTransActivity (which needs the whole AppCompat stack):
 * a plain Activity that runs the delegate passed in extra "extra_delegate".
 */
package com.blankj.utilcode.util;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;

public class UtilsTransActivity extends Activity {
    public static final HashMap<UtilsTransActivity, TransActivityDelegate> o = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransActivityDelegate delegate = (TransActivityDelegate) getIntent().getSerializableExtra("extra_delegate");
        if (delegate == null) {
            finish();
            return;
        }
        o.put(this, delegate);
        delegate.onCreated(this, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TransActivityDelegate delegate = o.get(this);
        if (delegate != null) {
            delegate.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // In this stub the delegate is only dropped here, not told; the library's activity first
        // calls its onDestroy, and forwards its other lifecycle callbacks too.
        o.remove(this);
        super.onDestroy();
    }

    public abstract static class TransActivityDelegate implements Serializable {
        public abstract void onCreated(UtilsTransActivity activity, Bundle savedInstanceState);

        public abstract void onRequestPermissionsResult(UtilsTransActivity activity, int requestCode,
                String[] permissions, int[] grantResults);
    }
}
