/*
 * Wraps three Android calls: a debug log line, a short toast, and an alert whose only button, OK,
 * just closes it.
 */
package tb

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast

object AppUtils {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(context: Context, msg: String) {
        AlertDialog.Builder(context).setMessage(msg).setPositiveButton("OK", null).show()
    }
}
