/*
 * Calls MainActivity's channel handlers directly and checks the replies. The handlers cover saving
 * and reading a file by name, the emulator check against faked Build fields, the developer-mode
 * setting, and table creation by "sample". Each test builds its own MainActivity.
 */
import android.provider.Settings
import database.DatabaseHelper
import example.callChannel
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun savedFileComesBackAndMissingOneIsNull() {
        val bytes = byteArrayOf(1, 2, 3)
        assertEquals(true, callChannel(main, "saveFile", mapOf("fileName" to "a.bin", "fileData" to bytes)))
        assertArrayEquals(bytes, callChannel(main, "getFile", mapOf("fileName" to "a.bin")) as ByteArray)
        // A missing file is expected to answer null, not an error.
        assertNull(callChannel(main, "getFile", mapOf("fileName" to "never.bin")))
    }

    @Test
    fun emulatorCheckAnswersFromBuild() {
        // Robolectric's default Build values are expected to count as a real device.
        assertEquals(false, callChannel(main, "isRunningOnEmulator", emptyMap()))
        ShadowBuild.setBoard("QC_Reference_Phone")
        ShadowBuild.setManufacturer("Xiaomi")
        // With this board, manufacturer Xiaomi is expected to count as a device, while changing
        // only the manufacturer flips the answer to true.
        assertEquals(false, callChannel(main, "isRunningOnEmulator", emptyMap()))
        ShadowBuild.setManufacturer("Other")
        assertEquals(true, callChannel(main, "isRunningOnEmulator", emptyMap()))
        // Restores the default Build values so the board set above does not mix into the next
        // case.
        ShadowBuild.reset()
        ShadowBuild.setFingerprint("google/sdk_gphone_x86/emu:14/UE1A/1:user/release-keys")
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setBrand("google")
        ShadowBuild.setProduct("sdk_gphone_x86")
        ShadowBuild.setModel("sdk_gphone_x86")
        assertEquals(true, callChannel(main, "isRunningOnEmulator", emptyMap()))
    }

    @Test
    fun developerModeIsOnOnlyWhenTheGlobalSettingIsOne() {
        // With the setting absent the answer is false; it becomes true only while the value is 1.
        assertEquals(false, callChannel(main, "isDeveloperModeEnabled", emptyMap()))
        Settings.Global.putInt(main.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals(true, callChannel(main, "isDeveloperModeEnabled", emptyMap()))
        Settings.Global.putInt(main.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        assertEquals(false, callChannel(main, "isDeveloperModeEnabled", emptyMap()))
    }

    @Test
    fun sampleCreatesTheTables() {
        // null means the call succeeded with no value, since callChannel returns "no reply" or
        // error text otherwise.
        assertNull(callChannel(main, "sample", emptyMap()))
        // NOT LIKE 'android%' leaves out the metadata table Android adds to every database.
        val tables = DatabaseHelper.getInstance(main).readableDatabase
            .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%'", null)
            .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toSet() }
        // Exactly the four tables DatabaseHelper.onCreate creates.
        assertEquals(setOf("album", "album_music", "event", "album_image"), tables)
    }
}
