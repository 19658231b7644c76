/*
 * Takes a snapshot of the page names from the static id map when a viewer is created, and draws
 * the page at the current index. The buttons step the index within range and redraw it. When asked
 * to refresh, pages not yet on disk are downloaded on the io scheduler. Each download's result
 * comes back on the main thread, marks its page present and redraws it if it is the page on
 * screen. A counter of running downloads drives the progress bar, and onDestroy cancels pending
 * downloads and releases the music player.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import `in`.pellevia.pellevia_flutter.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URL
import utils.ImageDownloadUtils
import utils.Logger

/**
 * Shows an album's pages one at a time, turned with previous and next, downloading the pages that
 * are not on disk yet and playing the album's music. MainActivity fills both maps before it starts
 * this activity.
 */
class CurlActivity : Activity() {

    /**
     * These maps are static, so they outlive any one viewer and are shared with whatever code
     * fills them.
     */
    companion object {
        /** File name → whether the page is on disk, in the album's page order. */
        val imageDownloadStatusMap = LinkedHashMap<String, Boolean>()

        /** File name → image id, in the album's page order. */
        val imageIdMap = LinkedHashMap<String, Int>()
    }

    /**
     * A snapshot taken when the instance is created, so later changes to imageIdMap don't reach
     * this viewer; with an empty map showPage does nothing.
     */
    private val pages = imageIdMap.keys.toList()
    private var current = 0
    /**
     * The number of downloads still running; the progress bar shows while it is above zero.
     */
    private var downloads = 0
    private var player: MediaPlayer? = null
    private val disposables = CompositeDisposable()
    private lateinit var page: ImageView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_curl)
        // Any other value, or none, leaves the orientation as it is.
        when (intent.getStringExtra("orientation")) {
            "Landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "Portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The color strings must parse, like "#202020", or onCreate throws.
        findViewById<View>(R.id.album)!!.setBackgroundColor(Color.parseColor(MainActivity.albumViewBackgroundColor))
        page = findViewById(R.id.page)!!
        progress = findViewById(R.id.progress)!!
        progress.indeterminateTintList = ColorStateList.valueOf(Color.parseColor(MainActivity.progressBarColor))
        for ((id, step) in listOf(R.id.previous to -1, R.id.next to 1)) {
            findViewById<Button>(id)!!.apply {
                setTextColor(Color.parseColor(MainActivity.iconColor))
                backgroundTintList = ColorStateList.valueOf(Color.parseColor(MainActivity.iconBackgroundColor))
                setOnClickListener {
                    // With 3 pages and current 2, next gives 3, which is out of range, so the
                    // index stays 2 and the same page is redrawn.
                    if (current + step in pages.indices) current += step
                    showPage()
                }
            }
        }
        if (intent.getBooleanExtra("isNeedToRefresh", false)) {
            // != true picks pages marked false and also names missing from the status map.
            for (name in pages.filter { imageDownloadStatusMap[it] != true }) {
                download(name) {
                    imageDownloadStatusMap[name] = true
                    // Only the page on screen is redrawn; other pages appear once they are turned
                    // to.
                    if (pages.getOrNull(current) == name) showPage()
                }
            }
        }
        val music = intent.getStringExtra("musicFileName") ?: ""
        if (music.isNotEmpty()) {
            // Music not yet on disk is downloaded first and plays only if that download succeeds.
            if (ImageDownloadUtils.getImageFile(this, music).exists()) playMusic(music) else download(music) { playMusic(music) }
        }
        // A page not on disk yet shows as an empty image until its download finishes.
        showPage()
    }

    private fun showPage() {
        val name = pages.getOrNull(current) ?: return
        val bytes = ImageDownloadUtils.getFile(this, name)
        // A missing file gives null bytes and unreadable bytes decode to null; either one clears
        // the ImageView.
        page.setImageBitmap(bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
    }

    /**
     * Fetches publicPath + name into the image folder in the background, then runs done on the main
     * thread. The ProgressBar shows while any download runs; a failed one is only logged.
     */
    private fun download(name: String, done: () -> Unit) {
        // Counted before subscribing, so the bar stays visible until the last of several downloads
        // ends.
        downloads++
        progress.visibility = View.VISIBLE
        disposables.add(Completable.fromAction {
            ImageDownloadUtils.saveFile(this, name, URL(MainActivity.publicPath + name).readBytes())
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally {
            // doFinally runs on success, failure or disposal, so the counter falls back to zero in
            // every case.
            if (--downloads == 0) progress.visibility = View.GONE
        }.subscribe({ done() }, { Logger.log("CurlActivity", "download of $name failed: $it") }))
    }

    private fun playMusic(name: String) {
        try {
            // Prepared synchronously and looped; any failure is logged and leaves player null.
            player = MediaPlayer().apply {
                setDataSource(ImageDownloadUtils.getImageFile(this@CurlActivity, name).path)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            Logger.log("CurlActivity", "music $name can't be played: $e")
        }
    }

    override fun onDestroy() {
        // Disposing first stops pending downloads from calling done after the views are gone.
        disposables.dispose()
        player?.release()
        super.onDestroy()
    }
}
