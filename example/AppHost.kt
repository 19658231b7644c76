// The example host: it launches MainActivity under Robolectric as Android would, then plays the Dart
// side and the device, one command a line from standard input and one answer a line (see README).
package example

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import apiclient.ApiRequestHelper
import apiclient.ApiResponseListener
import apiclient.JsonApiHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import database.DatabaseHelper
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Base64
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/** Sends a call to MainActivity's channel as the Dart side does: the reply, "error CODE: message" or "no reply". */
fun callChannel(main: MainActivity, method: String, arguments: Map<String, Any?>): Any? {
    // The reply is read as soon as send returns, so this text comes back when no callback has run
    // by then; an answer that arrives later is not seen.
    var reply: Any? = "no reply"
    // pelleviaNative is the channel MainActivity answers on; the activity must have an attached
    // engine, or the !! throws.
    main.flutterEngine!!.dartExecutor.binaryMessenger.send("pelleviaNative", MethodCall(method, arguments),
        object : MethodChannel.Result {
            // A null result replaces "no reply", so a null answer can be told apart from no
            // answer.
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // Errors come back as text, so callers compare strings instead of catching.
                reply = "error $errorCode: $errorMessage"
            }
        })
    return reply
}

/** Runs the main looper until done() holds or the time is up. */
fun waitFor(millis: Long, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    while (true) {
        // idle runs the tasks queued on the main looper, so results posted to the main thread run
        // inside this loop.
        shadowOf(Looper.getMainLooper()).idle()
        // done is checked only after idling, so waitFor(0) { true } idles exactly once.
        if (done() || System.currentTimeMillis() > deadline) return
        // The pause gives background threads, such as network and download work, time to progress.
        Thread.sleep(20)
    }
}

/** An API listener that writes each callback down, with the parsed model as JSON. */
class Callbacks : ApiResponseListener {
    val got = ArrayList<String>()
    override fun onSuccess(requestCode: Int, obj: Any) { got += "onSuccess $requestCode ${Gson().toJson(obj)}" }
    override fun onError(requestCode: Int, obj: Any) { got += "onError $requestCode ${Gson().toJson(obj)}" }
    override fun onFallback(requestCode: Int) { got += "onFallback $requestCode" }

    /**
     * Returns the same live list after waiting until it holds at least one entry, or after millis;
     * with millis 0 it idles once and may return empty.
     */
    fun await(millis: Long = 5_000): List<String> = got.also { waitFor(millis) { it.isNotEmpty() } }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    /**
     * main stays the launched MainActivity, while screen is the activity that tap and shot act on;
     * it switches to a CurlActivity once a call starts one.
     */
    private lateinit var main: MainActivity
    private lateinit var screen: Activity

    @Test
    fun run() {
        // Gives every media source a 60-second duration so the shadow MediaPlayer can prepare the
        // viewer's music.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen = main
        // Reads until input ends; lines are trimmed and blank ones skipped.
        for (line in generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty)) {
            // rest is everything after the first space; for a one-word line substringAfter finds
            // no space and returns the whole line.
            val words = line.split(" ")
            // Any exception becomes one "failed:" line, so each command still gets exactly one
            // answer and the loop goes on.
            println(try { answer(words[0], words.drop(1), line.substringAfter(" ")) } catch (e: Exception) { "failed: $e" })
        }
    }

    private fun answer(command: String, args: List<String>, rest: String): String = when (command) {
        "call" -> call(args[0], args.drop(1).associate {
            // limit = 2 keeps later "=" signs in the value; an argument with no "=" fails to
            // destructure and the command answers "failed:".
            val (key, value) = it.split("=", limit = 2)
            // "@path" sends the file's bytes; otherwise "3" becomes Int 3, "5000000000" a Long,
            // and "#fff" stays a String.
            key to if (value.startsWith("@")) File(value.drop(1)).readBytes() else value.toIntOrNull() ?: value.toLongOrNull() ?: value
        })
        "sql" -> "ok".also { DatabaseHelper.getInstance(main).writableDatabase.execSQL(rest) }
        "pref" -> "ok".also {
            // The same file and "flutter." prefix that PrefUtils reads, so "pref client_id id1" is
            // seen under the key client_id.
            main.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.${args[0]}", args[1]).commit()
        }
        "setting" -> "ok".also { Settings.Global.putInt(main.contentResolver, args[0], args[1].toInt()) }
        "offline" -> "ok".also { shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null) }
        "post" -> callbacks {
            // A later duplicate key wins, and a field with no "=" maps to itself: "x" gives x to
            // x.
            val fields = HashMap(args.drop(1).associate { field -> field.substringBefore("=") to field.substringAfter("=") })
            // Request code 1, so the answer reads like "onSuccess 1 {...}".
            ApiRequestHelper(main).postRequest(args[0], fields, JsonObject::class.java, it, 1, "Loading", true)
        }
        "postJson" -> callbacks {
            // rest is "url {json}", so dropping the first word leaves the body.
            val body = JsonParser.parseString(rest.substringAfter(" ")).asJsonObject
            JsonApiHelper(main).postJson(args[0], body, JsonObject::class.java, it, 1)
        }
        "tap" -> "tapped ${args[0]}".also {
            screen.findViewById<View>(screen.resources.getIdentifier(args[0], "id", screen.packageName))!!.performClick()
            // Idles once so any work the click posted runs before the answer is printed.
            waitFor(0) { true }
        }
        "shot" -> "wrote ${args[0]}".also {
            val view = screen.window.decorView
            // createBitmap throws on a zero width or height, which turns the command into a
            // "failed:" answer.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(args[0]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        else -> "unknown command: $command"
    }

    /** The callbacks that a request gives its listener, or "no callback". */
    private fun callbacks(request: (Callbacks) -> Unit): String =
        Callbacks().also(request).await().joinToString("; ").ifEmpty { "no callback" }

    /** A call's reply; after showCurlAlbum, the viewer it started is opened and its downloads waited for. */
    private fun call(method: String, arguments: Map<String, Any?>): String {
        val reply = callChannel(main, method, arguments)
        // Bytes are shown as their count and Base64: bytes 1, 2, 3 give "3 bytes AQID".
        val text = if (reply is ByteArray) "${reply.size} bytes ${Base64.getEncoder().encodeToString(reply)}" else "$reply"
        // nextStartedActivity consumes the intent; if nothing was started, the reply text alone is
        // the answer.
        val started = shadowOf(main).nextStartedActivity ?: return text
        // Built from the started intent so the viewer sees its extras.
        screen = Robolectric.buildActivity(CurlActivity::class.java, started).setup().get()
        // CurlActivity hides this bar when its last running download ends, so this waits, at most
        // 10 s, for downloads to finish.
        waitFor(10_000) { screen.findViewById<View>(R.id.progress)!!.visibility == View.GONE }
        return "$text; imageDownloadStatusMap ${CurlActivity.imageDownloadStatusMap}"
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs run() in-process, which is the method that reads standard input.
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // Exit code 0 only when run() finished without a failure.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
