package app.update2

import android.app.ProgressDialog

class ProgressUpdateTask(private val progress: ProgressDialog, private val percent: Int) : Runnable {
    override fun run() {
        progress.progress = percent
    }
}
