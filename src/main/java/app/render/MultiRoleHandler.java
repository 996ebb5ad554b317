package app.render;

public final class MultiRoleHandler {
    public final int kind;

    public MultiRoleHandler(int kind) {
        this.kind = kind;
    }

    /** A download task's id: the same url, path and directory flag always give the same id. */
    public static int hashKey(String url, String path, boolean isDirectory) {
        return (url + "\u0000" + path + "\u0000" + isDirectory).hashCode();
    }
}
