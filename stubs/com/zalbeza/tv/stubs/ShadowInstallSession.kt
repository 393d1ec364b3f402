/*
 * The host's part, not app code: Android's package installer on the TV, for Robolectric, whose own
 * session drops what is written and reports no status. This one keeps the written APK and reads it
 * as the system does; an unreadable one fails as STATUS_FAILURE_INVALID. Otherwise it asks the
 * person at the TV to confirm (STATUS_PENDING_USER_ACTION with the confirm screen's intent) and,
 * CONFIRM_MS later, plays them pressing Install: another app's APK is installed into the host's
 * package manager with its activities and launcher, BB Cast's own is taken as the update (the TV
 * would restart the app), and STATUS_SUCCESS is sent.
 */
package com.zalbeza.tv.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowPackageParser

@Implements(PackageInstaller.Session::class)
class ShadowInstallSession : ShadowPackageInstaller.ShadowSession() {
    companion object {
        const val CONFIRM_MS = 1500L
    }

    private val written = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun fsync(out: OutputStream) {}

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
            .apply { isAccessible = true }.getInt(this)
        val apk = File(app.cacheDir, "installer-$id.apk").apply { writeBytes(written.toByteArray()) }
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)
        fun send(status: Int, extra: Intent.() -> Unit = {}) = statusReceiver.sendIntent(app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .apply(extra), null, null)
        val main = Handler(Looper.getMainLooper())
        if (info == null) {
            main.post { send(PackageInstaller.STATUS_FAILURE_INVALID) }
            return
        }
        main.post {
            println("the TV asks to confirm installing ${info.packageName} ${info.versionName}")
            send(PackageInstaller.STATUS_PENDING_USER_ACTION) {
                putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
            }
        }
        main.postDelayed({
            if (info.packageName == app.packageName) {
                println("the TV installs the update ${info.versionName} (${info.longVersionCode}) and would restart BB Cast")
            } else {
                shadowOf(app.packageManager).addPackageInternal(ShadowPackageParser.callParsePackage(apk.toPath()))
                println("the TV installed ${info.packageName} ${info.versionName}")
            }
            send(PackageInstaller.STATUS_SUCCESS) { putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName) }
        }, CONFIRM_MS)
    }
}
