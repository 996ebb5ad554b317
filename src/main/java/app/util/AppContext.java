package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** The application context, set once by the Application at start. */
public final class AppContext {
    private static Context context;

    public static void init(Context value) {
        context = value.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isIntentAvailable(Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
