package b1

import android.app.AlertDialog
import android.content.Context
import e.DialogParams

class DialogBuilder(private val context: Context) {
    val params: Any = DialogParams()

    fun create(): AlertDialog {
        val p = params as DialogParams
        return AlertDialog.Builder(context)
            .setTitle(p.title)
            .setMessage(p.message)
            .setPositiveButton(p.positiveButtonText, p.positiveButtonListener)
            .setNegativeButton(p.negativeButtonText, p.negativeButtonListener)
            .create()
    }
}
