package app.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppContext;

/** Keeps the download tasks in SQLite (download_tasks.db). */
public final class TaskManager extends SQLiteOpenHelper implements TaskListener {
    public TaskManager() {
        super(AppContext.getContext(), "download_tasks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, url TEXT, path TEXT, is_directory INTEGER NOT NULL, "
                + "status INTEGER NOT NULL, downloaded_bytes INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public TaskQueue getQueue() {
        return new TaskQueue(getWritableDatabase());
    }
}
