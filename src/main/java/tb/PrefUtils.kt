package tb

import android.content.Context

/**
 * Reads the preferences that the Dart side writes: its file, with every key prefixed "flutter.".
 */
object PrefUtils {
    private fun prefs(context: Context) =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * null when the key is absent; "client_id" reads "flutter.client_id".
     */
    fun getValue(context: Context, key: String): String? = prefs(context).getString("flutter.$key", null)

    /**
     * Returns default when the key is absent.
     */
    fun getString(context: Context, key: String, default: String): String? =
        prefs(context).getString("flutter.$key", default)
}
