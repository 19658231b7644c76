package tb

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * A plain dialog with a spinning ProgressBar that the user cannot dismiss; url names the request
 * it waits for.
 */
class LoaderDialog(context: Context, val url: String) : Dialog(context) {
    init {
        // Back and outside taps can't close it; only a dismiss() in code does.
        setCancelable(false)
        setContentView(ProgressBar(context))
    }
}
