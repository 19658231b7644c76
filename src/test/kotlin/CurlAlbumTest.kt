/*
 * Tests the album viewer end to end. showCurlAlbum is expected to read album A1 from the database,
 * fill CurlActivity's two static maps and start it with the row's extras. The viewer then fetches
 * the missing pages and music from a mock server, plays the music and turns pages. Pages are PNGs
 * that differ by width, so the shown bitmap's width names the page.
 */
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.widget.ImageView
import database.DatabaseHelper
import example.callChannel
import example.waitFor
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Native graphics give real PNG encoding and decoding, so the widths survive a save and reload.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CurlAlbumTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A PNG whose width tells the pages apart. */
    private fun png(width: Int) = ByteArrayOutputStream().also {
        // Height stays 2 and width names the page: b is 1, a is 2 and c is 3.
        Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Puts album A1 with three pages (b, a, c) and its music in the database, saves page b, and calls showCurlAlbum. */
    private fun showAlbum(publicPath: String) {
        DatabaseHelper.getInstance(main).writableDatabase.apply {
            // Clears all four tables so that only A1's rows are present.
            for (table in listOf("album", "album_music", "event", "album_image")) execSQL("DELETE FROM $table")
            execSQL("INSERT INTO album VALUES ('A1', 'E1', 2, '800x600')")
            execSQL("INSERT INTO album_music VALUES ('A1', 'song.mp3')")
            execSQL("INSERT INTO event VALUES ('E1', 5)")
            // Ids 12, 11, 13 are stored in the order b, a, c; the expected page order follows this
            // insertion order, not the ids.
            for ((id, name) in listOf(12 to "b", 11 to "a", 13 to "c")) {
                // Each row holds one file whose name and extension are expected to join into keys
                // such as "b.png".
                execSQL("INSERT INTO album_image VALUES ($id, 'A1', '[{\"file\":{\"name\":\"$name\",\"extension\":\".png\"}}]')")
            }
        }
        // Only b is on disk beforehand, so the status map is expected to read true, false, false.
        callChannel(main, "saveFile", mapOf("fileName" to "b.png", "fileData" to png(1)))
        assertNull(callChannel(main, "showCurlAlbum", mapOf("albumCode" to "A1", "studioId" to "S1", "public_path" to publicPath,
            "screen_display" to 2, "album_view_background_color" to "#202020", "icon_color" to "#FFFFFF",
            "icon_background_color" to "#3366CC", "studio_logo_background_color" to "#000000", "progress_bar_color" to "#FF9900")))
    }

    @Test
    fun showCurlAlbumStartsTheViewerWithTheRowsValues() {
        showAlbum("http://localhost/")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CurlActivity::class.java.name, intent.component!!.className)
        // The album row's type 2 and size 800x600 are expected to give Landscape.
        assertEquals("Landscape", intent.getStringExtra("orientation"))
        assertEquals("song.mp3", intent.getStringExtra("musicFileName"))
        assertEquals(5, intent.getIntExtra("eventType", 0))
        assertEquals(listOf("b.png", "a.png", "c.png"), CurlActivity.imageIdMap.keys.toList())
        assertEquals(listOf(12, 11, 13), CurlActivity.imageIdMap.values.toList())
        assertEquals(listOf(true, false, false), CurlActivity.imageDownloadStatusMap.values.toList())
    }

    @Test
    fun viewerDownloadsMissingPagesPlaysMusicAndTurnsPages() {
        // Pages a and c plus the music are served by path; an unknown path makes getValue throw
        // inside the dispatcher.
        val files = mapOf("/a.png" to png(2), "/c.png" to png(3), "/song.mp3" to byteArrayOf(9))
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(files.getValue(request.path!!)))
        }
        val players = ArrayList<MediaPlayer>()
        // A 1-second duration lets the shadow player prepare, and the listener collects every
        // player created.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        showAlbum(server.url("/").toString())
        val viewer = Robolectric.buildActivity(CurlActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val activity = viewer.get()
        // Three requests are expected: a.png, c.png and song.mp3.
        waitFor(10_000) { server.requestCount == 3 && !CurlActivity.imageDownloadStatusMap.containsValue(false) }
        assertEquals(listOf(true, true, true), CurlActivity.imageDownloadStatusMap.values.toList())
        // A downloaded page lands in the same folder that getFile reads.
        assertArrayEquals(png(2), callChannel(main, "getFile", mapOf("fileName" to "a.png")) as ByteArray)
        assertTrue(players.single().isPlaying && players.single().isLooping)
        val page = activity.findViewById<ImageView>(R.id.page)!!
        val shown = { (page.drawable as BitmapDrawable).bitmap.width }
        // The first page is b, which was already on disk, so width 1 shows before any download.
        assertEquals(1, shown())
        // next goes to a (2) and then c (3); next on the last page stays on c (3), and previous
        // goes back to a (2).
        for ((button, width) in listOf(R.id.next to 2, R.id.next to 3, R.id.next to 3, R.id.previous to 2)) {
            activity.findViewById<android.view.View>(button)!!.performClick()
            assertEquals(width, shown())
        }
        viewer.destroy()
        // Destroying the viewer is expected to release its single player, leaving it in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        server.shutdown()
    }
}
