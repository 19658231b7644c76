package database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson

/** One album image row: its id and the image's files, parsed from the row's JSON. */
class AlbumImage(val id: Int?, val images: List<AlbumImageItem>?)

class AlbumImageItem(val file: AlbumImageFile?)

class AlbumImageFile(val name: String?, val extension: String?)

/**
 * The app's database, on the same file that the Dart side writes its rows into.
 */
class DatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "app.db", null, 1) {

    companion object {
        /**
         * Volatile so the unlocked first read sees an instance that another thread has set.
         */
        @Volatile
        private var instance: DatabaseHelper? = null

        /** The first call opens the database, so that its file and tables are there from then on. */
        fun getInstance(context: Context): DatabaseHelper =
            instance ?: synchronized(this) {
                // Checked again under the lock, so two racing first calls make only one helper;
                // the application context is kept, not the caller's.
                instance ?: DatabaseHelper(context.applicationContext).also {
                    // Opening here runs onCreate on a new file.
                    it.writableDatabase
                    instance = it
                }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // IF NOT EXISTS because the Dart side may already have made these tables in the same file.
        db.execSQL("CREATE TABLE IF NOT EXISTS album (album_code TEXT, event_code TEXT, type INTEGER, size TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS album_music (album_code TEXT, music TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS event (event_code TEXT, type INTEGER)")
        db.execSQL("CREATE TABLE IF NOT EXISTS album_image (id INTEGER, album_code TEXT, images TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * The caller must close the returned cursor.
     */
    fun getAlbum(albumCode: String): Cursor =
        readableDatabase.rawQuery("SELECT * FROM album WHERE album_code = ?", arrayOf(albumCode))

    fun getAlbumMusic(albumCode: String): Cursor =
        readableDatabase.rawQuery("SELECT * FROM album_music WHERE album_code = ?", arrayOf(albumCode))

    fun getEvent(eventCode: String): Cursor =
        readableDatabase.rawQuery("SELECT * FROM event WHERE event_code = ?", arrayOf(eventCode))

    /** The album's images in the order they were stored. */
    fun getAlbumImages(albumCode: String): List<AlbumImage> {
        val images = ArrayList<AlbumImage>()
        // ORDER BY rowid keeps insertion order: ids stored as 12, 11, 13 come back as 12, 11, 13.
        readableDatabase.rawQuery(
            "SELECT id, images FROM album_image WHERE album_code = ? ORDER BY rowid", arrayOf(albumCode)
        ).use {
            while (it.moveToNext()) {
                // A NULL images column makes Gson return null, so that row's images is null.
                val files = Gson().fromJson(it.getString(1), Array<AlbumImageItem>::class.java)
                // A NULL id reads as 0 from getInt.
                images.add(AlbumImage(it.getInt(0), files?.toList()))
            }
        }
        return images
    }
}
