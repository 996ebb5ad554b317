package app.ui

import android.app.AlertDialog
import android.content.Context

class DialogBuilder(private val context: Context) {
    val params = DialogParams()

    fun create(): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle(params.title)
            .setMessage(params.message)
            .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
            .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
            .create()
    }
}
