/*
 * Bridges a Flutter screen to native Android code through one method channel and opens a native
 * album viewer. Dart calls arrive in handleMethodCall, which reads or saves files, reports
 * emulator or developer-settings status, or prepares an album. For an album, the style values are
 * first stored in the shared companion object, then showAlbum reads album, music, event and image
 * rows from the database and starts CurlActivity with the results as intent extras. The image maps
 * on CurlActivity are cleared and refilled on each album open, so their contents always describe
 * the most recent album.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.provider.Settings
import database.DatabaseHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import utils.ImageDownloadUtils
import utils.Logger

class MainActivity : FlutterActivity() {

    /**
     * The Dart side must open its MethodChannel with exactly this name, or no call reaches
     * handleMethodCall.
     */
    private val channelName = "pelleviaNative"
    /**
     * These values live for the whole process, and the private setters mean only this class writes
     * them. Each showCurlAlbum call overwrites every one of them, so readers see the settings of
     * the most recent album request.
     */
    companion object {
        var studioId = ""
            private set
        var publicPath = "https://cdn.albums.example/gallery/"
            private set
        var screenDisplay = 2
            private set
        var albumViewBackgroundColor = ""
            private set
        var iconColor = ""
            private set
        var iconBackgroundColor = ""
            private set
        var studioLogoBackgroundColor = ""
            private set
        var progressBarColor = ""
            private set
    }

    /**
     * Asks the Flutter embedding for the transparent background mode instead of the default opaque
     * one.
     */
    override fun getBackgroundMode(): BackgroundMode {
        return BackgroundMode.transparent
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        val flutterPrefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        flutterPrefs.getBoolean("flutter.screen_shot", false)

        // Plugins are registered before the custom channel handler is attached, so both are ready
        // on the same engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName
        ).setMethodCallHandler(
        { call, result ->
            handleMethodCall(call, result)
        })

    }

    /**
     * Matches the call by its method name and answers through result; an exception thrown inside a
     * branch before result is answered goes back to Dart as an error.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getFile" -> {
                // A missing fileName argument throws at the !! before any file access happens.
                var fileName = call.argument<String>("fileName")
                result.success(ImageDownloadUtils.getFile(this, fileName!!))
            }

            "saveFile" -> {
                val fileName = call.argument<String>("fileName")
                val fileData = call.argument<ByteArray>("fileData")
                // True is returned only after saveFile returns; an exception from saveFile skips
                // the reply and goes back as an error.
                ImageDownloadUtils.saveFile(this, fileName!!, fileData!!)
                result.success(true)
            }
            "isRunningOnEmulator" -> try {
                result.success(isRunningOnEmulator())
            } catch (e: Exception) {
                result.success(false)
            }
            "isDeveloperModeEnabled" -> try {
                // Return true if developer options is enabled else false
                val developSettingEnabled =
                    Settings.Global.getInt(
                        contentResolver,
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
                    )
               // The setting reads 1 when enabled, and the default 0 is used when the setting is
               // absent, so only 1 maps to true.
               Logger.log("MainActivity", "isDeveloperModeEnabled $developSettingEnabled")
                result.success(developSettingEnabled == 1)
            } catch (e: Exception) {
                result.success(false)
            }
            "sample" -> {

                // The returned instance is discarded, so this call runs only for whatever
                // getInstance does internally; Dart receives null.
                DatabaseHelper.getInstance(this)

                result.success(null)
            }
            "showCurlAlbum" -> {

                // Every argument is force-unwrapped, so a missing key throws before result is
                // answered and the Dart call gets an error reply. The shared style values are set
                // before showAlbum so CurlActivity can read them from the companion object.
                var albumCode = call.argument<String>("albumCode")!!

                studioId = call.argument<String>("studioId")!!
                publicPath = call.argument<String>("public_path")!!
                // Reading the value as Number accepts any numeric type Dart sends, and toInt
                // truncates it, so 2.0 becomes 2.
                screenDisplay = call.argument<Number>("screen_display")!!.toInt()
                albumViewBackgroundColor = call.argument<String>("album_view_background_color")!!
                iconColor = call.argument<String>("icon_color")!!
                iconBackgroundColor = call.argument<String>("icon_background_color")!!
                studioLogoBackgroundColor = call.argument<String>("studio_logo_background_color")!!
                progressBarColor = call.argument<String>("progress_bar_color")!!

                showAlbum(albumCode)
                result.success(null)
            }
        }
    }

    /**
     * Suppresses the lint warning that getColumnIndex can return -1 for an unknown column name.
     */
    @SuppressLint("Range")
    private fun showAlbum(albumCode: String) {

        Logger.log("MainActivity :: ", "showAlbum :: studioId = ${studioId}")
        Logger.log("MainActivity :: ", "showAlbum :: publicPath = ${publicPath}")
        Logger.log("MainActivity :: ", "showAlbum :: screenDisplay = ${screenDisplay}")
        Logger.log(
            "MainActivity :: ",
            "showAlbum :: albumViewBackgroundColor = ${albumViewBackgroundColor}"
        )
        Logger.log("MainActivity :: ", "showAlbum :: iconColor = ${iconColor}")
        Logger.log("MainActivity :: ", "showAlbum :: iconBackgroundColor = ${iconBackgroundColor}")
        Logger.log(
            "MainActivity :: ",
            "showAlbum :: studioLogoBackgroundColor = ${studioLogoBackgroundColor}"
        )

        val db = DatabaseHelper.getInstance(this)

        // These stay null or empty when the matching row is missing, and are still passed on as
        // extras.
        var eventCode: String? = null
        var albumType: Int? = null
        var updatedAt: Int? = null
        var musicFileName: String? = ""
        var albumSize: String? = null
        var orientation: String? = null

        // Only the first row of each cursor is read
        val cursor_album = db.getAlbum(albumCode)
        // The count check and moveToFirst together skip an empty cursor, leaving the defaults in
        // place.
        if (cursor_album.count > 0 && cursor_album.moveToFirst()) {
            eventCode = cursor_album.getString(cursor_album.getColumnIndex("event_code")) ?: ""
            albumType = cursor_album.getInt(cursor_album.getColumnIndex("type"))
            updatedAt = 10
            albumSize = cursor_album.getString(cursor_album.getColumnIndex("size")) ?: ""
            albumSize.also {
                // The size must look like WIDTHxHEIGHT with integer parts. For example, "1200x800"
                // gives 1200 > 800, so Landscape. A value without an 'x' fails the destructuring,
                // and a non-numeric part throws NumberFormatException.
                val (width, height) = it.split('x')
                orientation = when {
                    (width.toInt() > height.toInt()) -> "Landscape"
                    (width.toInt() < height.toInt()) -> "Portrait"
                    else -> "Square"
                }
            }
        }
        cursor_album.close()

        // Only the first music row is used; with no row, musicFileName keeps its empty-string
        // default.
        val cursor_album_music = db.getAlbumMusic(albumCode)
        if (cursor_album_music.count > 0 && cursor_album_music.moveToFirst()) {
            musicFileName =
                cursor_album_music.getString(cursor_album_music.getColumnIndex("music")) ?: ""
        }
        cursor_album_music.close()

        var eventType: Int? = null

        // Requires that the album row was found; otherwise eventCode is still null and the !!
        // throws before the activity starts.
        val cursor_event = db.getEvent(eventCode!!)
        if (cursor_event.count > 0 && cursor_event.moveToFirst()) {
            eventType = cursor_event.getInt(cursor_event.getColumnIndex("type"))
        }
        cursor_event.close()


        // Both maps are cleared first so that entries from a previously opened album do not carry
        // over.
        CurlActivity.imageDownloadStatusMap.clear()
        CurlActivity.imageIdMap.clear()
        // Each image is keyed by its file name, and a later image with the same key overwrites the
        // earlier entry.
        for (albumImage in db.getAlbumImages(albumCode)) {

            val imageFile = albumImage.images?.firstOrNull()?.file
            // Name and extension are joined with no separator, and a null file renders both parts
            // as the text "null" in the template.
            val imageFileName = "${imageFile?.name}${imageFile?.extension}"
            CurlActivity.imageIdMap[imageFileName] = albumImage.id!!
            // True here means the file is already present in local image storage; false marks it
            // as still to be downloaded.
            CurlActivity.imageDownloadStatusMap[imageFileName] =
                ImageDownloadUtils.getImageFile(this, imageFileName).exists()
            Logger.log(
                "MainActivity :: ",
                "CurlActivity.imageDownloadStatusMap :: Hasmap-> ${imageFile?.name} :: ${imageFile?.extension}"
            )
            Logger.log(
                "MainActivity :: ",
                "CurlActivity.imageDownloadStatusMap :: Hasmap-> ${
                    ImageDownloadUtils.getImageFile(
                        this,
                        imageFileName
                    ).path
                }"
            )
            Logger.log(
                "MainActivity :: ",
                "CurlActivity.imageDownloadStatusMap :: Hasmap-> ${
                    ImageDownloadUtils.getImageFile(
                        this,
                        imageFileName
                    ).absolutePath
                }"
            )
        }



        // The application context is used to build the intent, and each database result is passed
        // as a separate extra.
        val intent = Intent(applicationContext, CurlActivity::class.java)
        intent.putExtra("eventCode", eventCode)
        intent.putExtra("albumCode", albumCode)
        intent.putExtra("albumType", albumType)
        intent.putExtra("updatedAt", updatedAt)
        intent.putExtra("musicFileName", musicFileName)
        intent.putExtra("albumSize", albumSize)
        intent.putExtra("eventType", eventType)
        intent.putExtra("orientation", orientation)
        // Always sent as true from this path.
        intent.putExtra("isNeedToRefresh", true)
        startActivity(intent)
    }

/**
 * Returns true when either the full set of checks for an sdk_gphone system image all hold, or any
 * single one of the looser Build-field checks matches.
 */
fun isRunningOnEmulator(): Boolean {
    // Because && binds tighter than ||, the board check counts only when the manufacturer is not
    // the excluded name, and the generic brand check needs the device to start with "generic" as
    // well.
    return Build.FINGERPRINT.startsWith("google/sdk_gphone_") && Build.FINGERPRINT.endsWith(":user/release-keys")
            && Build.MANUFACTURER == "Google" && Build.PRODUCT.startsWith("sdk_gphone_") && Build.BRAND == "google" && Build.MODEL.startsWith(
        "sdk_gphone_"
    )
            || (Build.FINGERPRINT.contains("generic")
             || Build.FINGERPRINT.contains("unknown")
             || Build.MODEL.contains("google_sdk")
             || Build.MODEL.contains("Emulator")
             || Build.MODEL.contains("Android SDK built for x86")
             || Build.BOARD == "QC_Reference_Phone" && !(Build.MANUFACTURER.equals(
        "Xiaomi",
        ignoreCase = true
    ))
             || Build.MANUFACTURER.contains("Genymotion")
             || Build.HOST.startsWith("Build")
             || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
             || "google_sdk" == Build.PRODUCT)
}

}
