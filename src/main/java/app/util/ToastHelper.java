package app.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows a short toast on the main thread, from any thread. */
public final class ToastHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(final CharSequence message) {
        MAIN.post(() -> Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show());
    }
}
