package app.net;

import com.mitefen.helper.activity.GetScreenShotActivity;

/** A connection holder; as a permission callback its connection is the waiting activity. */
public final class HttpRequest {
    public final int kind;
    public Object connection;

    public HttpRequest(int kind) {
        this.kind = kind;
    }

    public void onGranted() {
        ((GetScreenShotActivity) connection).requestCapture();
    }
}
