/*
 * Builds real APKs with the aapt tool and pushes them through Pushes. Received bytes become a
 * record whose size and label can be read back. Install starts the platform's install confirmation
 * and moves the record's state on after the confirm delay, and open launches the package's
 * launcher activity. The refusal test checks which message id each failing step carries, including
 * for a record whose bytes were not an APK.
 */
package com.zalbeza.tv

import android.os.Looper
import com.zalbeza.tv.stubs.ShadowInstallSession
import io.ktor.utils.io.ByteReadChannel
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A real APK made by aapt: a launcher activity .Main, padded with [pad] bytes. */
internal fun aaptApk(pkg: String, code: Int, pad: Int = 0): File {
    // The temp directory holds the manifest, the assets and the output, and is not deleted
    // afterwards.
    val dir = Files.createTempDirectory("apk").toFile()
    File(dir, "assets").mkdirs()
    // pad bytes follow the pattern (i × 31) truncated to a byte.
    File(dir, "assets/pad.bin").writeBytes(ByteArray(pad) { (it * 31).toByte() })
    File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
        package="$pkg" android:versionCode="$code" android:versionName="v$code"><application android:label="Hello">
        <activity android:name=".Main" android:exported="true"><intent-filter>
        <action android:name="android.intent.action.MAIN"/><category android:name="android.intent.category.LAUNCHER"/>
        </intent-filter></activity></application></manifest>""")
    val apk = File(dir, "app.apk")
    // "-0 bin" stores .bin assets uncompressed, so pad adds its full size to the APK. aapt must be
    // on the PATH and framework-res.apk at that path, and inheritIO shows aapt's output in the
    // test log.
    val p = ProcessBuilder("aapt", "package", "-f", "-0", "bin", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
    assertEquals(0, p.waitFor())
    return apk
}

@RunWith(RobolectricTestRunner::class)
class PushesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * single throws unless exactly one view has the id.
     */
    private fun state(id: String) = Pushes.views(app).single { it.id == id }

    @Test
    fun pushInstallOpen() {
        val apk = aaptApk("com.example.hello", 1, 300_000)
        runBlocking { Pushes.receive("p1", "", ByteReadChannel(apk.readBytes())) }
        // The record's size is the received byte count, the file length of an APK padded with
        // 300,000 bytes.
        assertEquals(apk.length(), state("p1").size)
        assertEquals("Hello", state("p1").name)
        Pushes.install("p1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        assertEquals(app.getString(R.string.push_waiting_confirm), state("p1").state)
        // Advancing the looper clock by CONFIRM_MS lets the install session report its result, so
        // the state turns to done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowInstallSession.CONFIRM_MS))
        assertEquals(app.getString(R.string.btn_done), state("p1").state)
        Pushes.open("p1")
        assertEquals("com.example.hello.Main", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusals() {
        // The failed receive still leaves a record under p2: install reports not-an-APK and open
        // reports no launcher for it, while an unknown id reports no record.
        val e = assertThrows(KeyFailed::class.java) {
            runBlocking { Pushes.receive("p2", "", ByteReadChannel("not an apk".toByteArray())) }
        }
        assertEquals(R.string.push_not_apk, e.msg.id)
        assertEquals(R.string.push_not_apk, assertThrows(KeyFailed::class.java) { Pushes.install("p2") }.msg.id)
        assertEquals(R.string.push_no_launcher, assertThrows(KeyFailed::class.java) { Pushes.open("p2") }.msg.id)
        assertEquals(R.string.push_no_record, assertThrows(KeyFailed::class.java) { Pushes.install("nope") }.msg.id)
    }
}
