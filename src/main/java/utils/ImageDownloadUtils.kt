package utils

import android.content.Context
import java.io.File

/**
 * Everything that reads or writes the app's images goes through here: one folder under the app's
 * files dir.
 */
object ImageDownloadUtils {
    /**
     * Builds the path only; the folder is created by saveFile.
     */
    fun getImageFile(context: Context, fileName: String) = File(File(context.filesDir, "images"), fileName)

    fun getFile(context: Context, fileName: String): ByteArray? =
        getImageFile(context, fileName).takeIf { it.exists() }?.readBytes()

    fun saveFile(context: Context, fileName: String, bytes: ByteArray) {
        val file = getImageFile(context, fileName)
        file.parentFile?.mkdirs()
        // Overwrites any file already there.
        file.writeBytes(bytes)
    }
}
