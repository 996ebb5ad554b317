package app.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model.DownloadTask;

/** The stored tasks as one pass: iterate, change or remove them, then finish() commits. */
public final class TaskQueue implements Iterable<DownloadTask> {
    private final SQLiteDatabase db;
    private final List<DownloadTask> tasks = new ArrayList<>();

    TaskQueue(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
        try (Cursor cursor = db.rawQuery("SELECT id, url, path, is_directory, status, downloaded_bytes FROM tasks", null)) {
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.id = cursor.getInt(0);
                task.url = cursor.getString(1);
                task.path = cursor.getString(2);
                task.isDirectory = cursor.getInt(3) != 0;
                task.setStatus((byte) cursor.getInt(4));
                task.downloadedBytes.set(cursor.getLong(5));
                tasks.add(task);
            }
        }
    }

    @Override
    public Iterator<DownloadTask> iterator() {
        final Iterator<DownloadTask> inner = tasks.iterator();
        return new Iterator<DownloadTask>() {
            private DownloadTask current;

            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public DownloadTask next() {
                current = inner.next();
                return current;
            }

            @Override
            public void remove() {
                inner.remove();
                delete(current.id);
            }
        };
    }

    /** The task was stored under oldId: that row goes, and update() stores it under its new id. */
    public void replaceId(int oldId, DownloadTask task) {
        delete(oldId);
    }

    public void update(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("id", task.id);
        values.put("url", task.url);
        values.put("path", task.path);
        values.put("is_directory", task.isDirectory ? 1 : 0);
        values.put("status", task.getStatus());
        values.put("downloaded_bytes", task.downloadedBytes.get());
        db.insertWithOnConflict("tasks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void finish() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void delete(int id) {
        db.delete("tasks", "id = ?", new String[]{String.valueOf(id)});
    }
}
