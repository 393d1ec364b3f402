/*
 * Tests the update flow against an in-process HttpServer that serves a map of path to body. A
 * process-wide URL stream handler turns each https update address into a plain HTTP request to
 * that server, with the host as the first path segment. publish writes the metadata JSON and the
 * APK for each update source, optionally leaving the first source unanswered. run starts a step
 * and polls Update.state until it leaves Checking and Downloading, and the tests assert the final
 * state or its failure reason.
 */
package com.zalbeza.tv

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * One server and handler for the whole JVM, because URL.setURLStreamHandlerFactory throws if
     * it is called a second time.
     */
    companion object {
        /** "/host/path" → body; what is missing answers 503. */
        private val files = ConcurrentHashMap<String, ByteArray>()
        /**
         * Binds loopback on any free port with the default backlog and starts serving at once.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = files[ex.requestURI.path]
                // A missing path answers 503 with length −1, meaning no body; a known path answers
                // 200 with its exact length.
                ex.sendResponseHeaders(if (body == null) 503 else 200, body?.size?.toLong() ?: -1)
                body?.let { b -> ex.responseBody.use { it.write(b) } }
                ex.close()
            }
            start()
        }

        init {
            // The https addresses of BuildConfig.UPDATE_URL reach the server above as plain HTTP.
            URL.setURLStreamHandlerFactory { proto ->
                if (proto != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http://127.0.0.1:${server.address.port}/${u.host}${u.path}").openConnection()
                }
            }
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun publish(apk: File, sha: String = Update.sha256(apk), firstDown: Boolean = false) {
        files.clear()
        Update.sources(BuildConfig.UPDATE_URL).map { URL(it) }.drop(if (firstDown) 1 else 0).forEach { u ->
            files["/${u.host}${u.path}"] = JSONObject().put("versionCode", 35).put("versionName", "1.1.3")
                .put("url", "bb.apk").put("size", apk.length()).put("sha256", sha)
                .put("notes", JSONObject().put("en", "Faster pairing")).toString().toByteArray()
            files["/${u.host}${u.path.substringBeforeLast('/')}/bb.apk"] = apk.readBytes()
        }
    }

    /**
     * Polls for up to 20 s and returns whatever state holds then, which may still be in progress.
     */
    private fun run(step: () -> Unit): Update.State {
        step()
        val end = System.currentTimeMillis() + 20_000
        while ((Update.state is Update.State.Checking || Update.state is Update.State.Downloading) &&
            System.currentTimeMillis() < end) Thread.sleep(20)
        return Update.state
    }

    /**
     * Throws ClassCastException unless the step ends in Failed.
     */
    private fun failure(step: () -> Unit) = (run(step) as Update.State.Failed).reason.id

    @Test
    fun checkDownloadVerifyInstall() {
        // The APK's package and versionCode 35 match the published metadata, so download passes
        // both checks.
        publish(aaptApk("com.zalbeza.tv", 35, 100_000))
        val found = (run { Update.check(app, manual = true) } as Update.State.Available).latest
        assertEquals("1.1.3", found.versionName)
        assertEquals("Faster pairing", Update.notes(app, found))
        assertEquals(Update.State.Idle, run { Update.download(app) })
        // Pushes.installLocal runs after the Idle state, on the download's thread.
        val confirm = app.getString(R.string.push_waiting_confirm)
        val end = System.currentTimeMillis() + 10_000
        var state: String? = null
        // Idles the main looper on each round until the pushed update record shows the
        // waiting-for-confirmation state, or 10 s pass.
        while (state != confirm && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            state = Pushes.views(app).firstOrNull { it.name == "BB Cast 1.1.3.apk" }?.state
        }
        assertEquals(confirm, state)
    }

    @Test
    fun refusedDownloadsAndNoServer() {
        // Only the fallback host answers.
        publish(aaptApk("com.zalbeza.tv", 35), sha = "0".repeat(64), firstDown = true)
        run { Update.check(app, manual = true) } as Update.State.Available
        assertEquals(R.string.upd_err_hash, failure { Update.download(app) })
        // An APK with versionCode 34 under metadata that declares 35 fails the version check.
        publish(aaptApk("com.zalbeza.tv", 34), firstDown = true)
        run { Update.check(app, manual = true) } as Update.State.Available
        assertEquals(R.string.upd_err_version, failure { Update.download(app) })
        // With no files, every source answers 503, and the check fails as a network error.
        files.clear()
        assertEquals(R.string.upd_err_network, failure { Update.check(app, manual = true) })
    }
}
