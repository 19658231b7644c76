/*
 * Sends requests through the form and JSON helpers to a local mock server, and records each
 * listener callback as a string. Each test's MainActivity sets the base URL property to that
 * server and stores a client id and secret in the Dart-side preferences. The post and postJson
 * helpers queue one canned response, send the request and wait for a callback. The server's
 * recorded requests then show what was actually sent.
 */
import android.content.Context
import android.net.ConnectivityManager
import apiclient.ApiRequestHelper
import apiclient.JsonApiHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import example.Callbacks
import example.waitFor
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started server.
     */
    private val server = MockWebServer().apply { start() }
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        // The property is JVM-wide, so each test overwrites it with its own server's URL.
        System.setProperty("api.base_url", server.url("/").toString())
        getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.client_id", "id1").putString("flutter.client_secret", "secret1").commit()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Request code 7 marks form callbacks; a short millis lets the cases that expect no callback
     * finish quickly.
     */
    private fun post(url: String, code: Int, body: String = """{"a":1}""", millis: Long = 5_000): List<String> {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        return Callbacks().also {
            ApiRequestHelper(main).postRequest(url, hashMapOf("name" to "x"), JsonObject::class.java, it, 7, "", true)
        }.await(millis)
    }

    private fun postJson(url: String, code: Int, showMaintenance: Boolean = true, millis: Long = 5_000): List<String> {
        server.enqueue(MockResponse().setResponseCode(code).setBody("""{"a":1}"""))
        return Callbacks().also {
            JsonApiHelper(main).postJson(url, JsonParser.parseString("""{"b":2}""").asJsonObject,
                JsonObject::class.java, it, 8, false, showMaintenance)
        }.await(millis)
    }

    @Test
    fun formRequestSendsTheFieldsAndParsesTheModel() {
        assertEquals(listOf("""onSuccess 7 {"a":1}"""), post("albums", 200))
        val fields = server.takeRequest().body.readUtf8().split("&").toSet()
        // Besides the given field, the client credentials from the preferences and two fixed
        // fields are expected; app-register expects no credentials.
        assertEquals(setOf("name=x", "client_id=id1", "client_secret=secret1", "app_version_code=183", "studio_random_id=stage"), fields)
        post("app-register", 200)
        assertEquals(setOf("name=x", "app_version_code=183", "studio_random_id=stage"),
            server.takeRequest().body.readUtf8().split("&").toSet())
    }

    @Test
    fun jsonRequestSendsTheClientIdAndParsesTheModel() {
        assertEquals(listOf("""onSuccess 8 {"a":1}"""), postJson("events", 200))
        // Only client_id is expected to be added, after the body's own keys.
        assertEquals("""{"b":2,"client_id":"id1"}""", server.takeRequest().body.readUtf8())
    }

    @Test
    fun formStatusCodesReachTheListenerAsTheCommentsSay() {
        // A 204 with an empty body is expected to succeed with the empty string as its model.
        assertEquals(listOf("onSuccess 7 \"\""), post("albums", 204, ""))
        assertEquals(listOf("""onError 7 {"e":"bad"}"""), post("albums", 400, """{"e":"bad"}"""))
        assertEquals(listOf("onFallback 7"), post("albums/update", 304, ""))
        // The same 304 gives a fallback for albums/update but no callback at all for another path,
        // checked over 1 s.
        assertEquals(emptyList<String>(), post("albums/other", 304, "", 1_000))
        assertEquals(listOf("onFallback 7"), post("pellevia-events", 500))
        // The response is held for 1 s and the helper is disposed right after sending, so no
        // callback is expected within 2 s.
        server.enqueue(MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS))
        val late = Callbacks()
        ApiRequestHelper(main).apply { postRequest("albums", hashMapOf(), JsonObject::class.java, late, 7, "", false) }.dispose()
        assertEquals(emptyList<String>(), late.await(2_000))
    }

    @Test
    fun jsonStatusCodesReachTheListenerAsTheCommentsSay() {
        // Two callbacks are expected for this path, the fallback before the error.
        assertEquals(listOf("onFallback 8", """onError 8 {"a":1}"""), postJson("pellevia-events/exist", 400))
        // With showMaintenance false a 503 gives no callback and no dialog; with true it gives the
        // maintenance alert.
        assertEquals(emptyList<String>(), postJson("events", 503, false, 1_000))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        postJson("events", 503, true, 1_000)
        assertEquals("Server Under Maintenance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun overlappingLoadersAreAllDismissedAndTransportFailureFallsBack() {
        val form = ApiRequestHelper(main)
        val json = JsonApiHelper(main)
        val got = List(4) { Callbacks() }
        repeat(4) { server.enqueue(MockResponse().setBody("{}")) }
        for (i in 0..1) form.postRequest("albums", hashMapOf(), JsonObject::class.java, got[i], 7, "", true)
        for (i in 2..3) json.postJson("events", JsonObject(), JsonObject::class.java, got[i], 8)
        waitFor(5_000) { got.all { it.got.isNotEmpty() } }
        // Four dialogs, one per overlapping request, are expected, and none of them still showing
        // once all have answered.
        assertEquals(4, ShadowDialog.getShownDialogs().size)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // With the server down the connection fails, and both helpers are expected to fall back.
        server.shutdown()
        assertEquals(listOf("onFallback 7"), post("albums", 200))
        assertEquals(listOf("onFallback 8"), postJson("events", 200))
    }

    @Test
    fun offlineFallsBackAtOnceWithNoRequest() {
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // millis = 0 idles just once, so the fallback must come without any network round trip,
        // and the server must see no request.
        assertEquals(listOf("onFallback 7"), post("albums", 200, millis = 0))
        assertEquals(listOf("onFallback 8"), postJson("events", 200, millis = 0))
        assertEquals(0, server.requestCount)
    }
}
