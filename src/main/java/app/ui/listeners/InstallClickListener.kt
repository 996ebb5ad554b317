package app.ui.listeners

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import app.util.AppContext

/** Kind 0 copies the value to the clipboard. */
class InstallClickListener(private val kind: Int, private val value: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (kind == 0) {
            val clipboard = AppContext.getContext().getSystemService(ClipboardManager::class.java)!!
            clipboard.setPrimaryClip(ClipData.newPlainText("diagnosticId", value))
        }
    }
}
