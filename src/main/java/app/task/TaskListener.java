package app.task;

/** What serves the download tasks. */
public interface TaskListener {
    TaskQueue getQueue();
}
