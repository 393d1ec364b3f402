/*
 * Keeps a map from push id to a mutable record (its cache file, package details and a Msg state)
 * that every step updates through changed, which also broadcasts to the clients. receive streams
 * an upload into the cache and reads it as an APK, ending in push_queued. install, or installLocal
 * for a file already on disk, checks the state and hands the file to commit. commit writes it into
 * a PackageInstaller session whose result comes back as a broadcast to status, which maps it to a
 * new state. open needs only a known package name, and views renders the records for the state
 * sent to clients.
 */
package com.zalbeza.tv

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.text.format.Formatter
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * APKs pushed from phones, and the online update's APK: kept in the cache, handed to the system
 * installer and opened. Refusals throw KeyFailed; every change is broadcast in the state.
 */
object Pushes {
    /**
     * The installer's status intents carry this action; the receiver's filter and the
     * PendingIntent built in statusSender must use the same string.
     */
    private const val ACTION = "com.zalbeza.tv.PUSH_STATUS"
    /**
     * Carries the push id in the status intent so that status can find the record again.
     */
    private const val EXTRA_ID = "push"
    /** Upload progress is shown after each this many bytes. */
    private const val STEP = 256 * 1024

    /**
     * One push's record. Its fields are written from the IO dispatcher and the status receiver and
     * read by views, so the mutable ones are volatile.
     */
    private class Push(val id: String, val file: File, val from: String) {
        @Volatile var name = ""
        @Volatile var version = ""
        @Volatile var pkg = ""
        @Volatile var size = 0L
        /**
         * A new record starts as uploading, so receive refuses a second upload under the same id
         * from the moment the record is stored.
         */
        @Volatile var state = Msg(R.string.push_uploading, "0 B")
        /**
         * views sorts by this creation time, so the oldest push is listed first.
         */
        val time = System.currentTimeMillis()
    }

    /** One push as the state shows it; [state] is rendered in the client's language. */
    class View(val id: String, val name: String, val version: String, val from: String, val size: Long,
               val state: String, val time: Long) {
        /**
         * The JSON form of a push inside the broadcast state; size is in bytes and time in epoch
         * milliseconds.
         */
        fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("version", version)
            .put("from", from).put("size", size).put("state", state).put("time", time)
    }

    /**
     * Keyed by push id. Records stay here after they finish, so install and open can find them
     * later; a new receive under the same id replaces the old record.
     */
    private val pushes = ConcurrentHashMap<String, Push>()
    /** The context the status receiver is registered on. */
    @Volatile private var listening: Context? = null

    /**
     * Every state change goes through here, so each one reaches the clients; it returns the Msg so
     * callers can reply with it.
     */
    private fun changed(push: Push, state: Msg): Msg {
        push.state = state
        Clients.broadcast()
        return state
    }

    /**
     * Returns Nothing, so the compiler treats code after a refusal as unreachable; this is why
     * info is non-null after the null check in receive.
     */
    private fun refuse(push: Push, state: Msg): Nothing = throw KeyFailed(changed(push, state))

    /** Stores the body as the push [id]; what the package manager cannot read as an APK is refused. */
    suspend fun receive(id: String, token: String, body: ByteReadChannel): Msg = withContext(Dispatchers.IO) {
        val ctx = App.ctx
        // Only an upload still in progress blocks a new one; a queued, failed or installed push
        // under this id is replaced.
        if (pushes[id]?.state?.id == R.string.push_uploading) throw KeyFailed(Msg(R.string.push_busy))
        // mkdirs is called on every upload and does nothing when the folder exists.
        val dir = File(ctx.cacheDir, "pushes").apply { mkdirs() }
        // The id comes from the URL, so it is kept out of the path.
        val push = Push(id, File(dir, id.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".apk"),
            Auth.device(token)?.name.orEmpty())
        // The record is stored and broadcast before the body is read, so clients see the upload
        // start at 0 B.
        pushes[id] = push
        Clients.broadcast()
        try {
            push.file.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var shown = 0L
                while (true) {
                    // Suspends until bytes are available and returns -1 at the end of the channel,
                    // which ends the loop.
                    val n = body.readAvailable(buf, 0, buf.size)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    push.size += n
                    // With full 64 KiB reads, progress is broadcast every fourth chunk (4 × 64 KiB
                    // = 256 KiB); for example at 320 KiB with shown at 0 it fires and shown
                    // becomes 320 KiB.
                    if (push.size - shown >= STEP) {
                        shown = push.size
                        changed(push, Msg(R.string.push_uploading, Formatter.formatShortFileSize(ctx, push.size)))
                    }
                }
            }
        } catch (e: IOException) {
            Diag.log("接收推送 $id 中断：$e")
            // The partial file is removed, so it cannot be installed later.
            push.file.delete()
            refuse(push, Msg(R.string.push_interrupted))
        }
        // Returns null for anything the package manager cannot parse as an APK.
        val info = ctx.packageManager.getPackageArchiveInfo(push.file.path, 0)
        if (info == null) {
            Diag.log("推送 $id 不是 APK（${push.size} 字节），来自 ${push.from}")
            push.file.delete()
            refuse(push, Msg(R.string.push_not_apk))
        }
        // The label lives in the APK's own resources.
        info.applicationInfo?.apply { sourceDir = push.file.path; publicSourceDir = push.file.path }
        push.pkg = info.packageName
        push.version = info.versionName.orEmpty()
        // When the APK has no label, the package name is used as the name.
        push.name = info.applicationInfo?.loadLabel(ctx.packageManager)?.toString() ?: info.packageName
        Diag.log("收到推送 ${push.name}（${push.pkg} ${push.version}）${push.size} 字节，来自 ${push.from}")
        // Returns push_queued as the reply to the upload; the APK waits for a separate install
        // call.
        changed(push, Msg(R.string.push_queued))
    }

    /** Hands the stored APK to the system installer; what it reports arrives in [status]. */
    fun install(id: String): Msg {
        val push = pushes[id] ?: throw KeyFailed(Msg(R.string.push_no_record))
        // Uploading, non-APK and interrupted pushes are refused with their own state. The two
        // waiting states mean a session is already open. Any other state, such as queued, failed
        // or done, may be committed again.
        when (push.state.id) {
            R.string.push_uploading, R.string.push_not_apk, R.string.push_interrupted -> throw KeyFailed(push.state)
            R.string.push_waiting_tv, R.string.push_waiting_confirm -> throw KeyFailed(Msg(R.string.push_busy))
        }
        // A false result means commit has already set push_install_failed, which the thrown
        // KeyFailed carries.
        if (!commit(push)) throw KeyFailed(push.state)
        // This is push_waiting_tv, unless the installer's status has already arrived and changed
        // the state.
        return push.state
    }

    /** Installs an APK that did not come from a phone (the online update); [note] says where from. */
    fun installLocal(file: File, name: String, note: String) {
        // The id comes from the file name, so a second update with the same file name replaces the
        // earlier record. The result of commit is not checked; a failure shows only in the state.
        val push = Push("local-${file.name}", file, note)
        push.name = name
        push.size = file.length()
        // Left empty when the file cannot be parsed, in which case commit does not set the
        // session's package name.
        push.pkg = App.ctx.packageManager.getPackageArchiveInfo(file.path, 0)?.packageName.orEmpty()
        push.state = Msg(R.string.push_waiting_tv)
        pushes[push.id] = push
        commit(push)
    }

    private fun commit(push: Push): Boolean {
        val ctx = App.ctx
        val installer = ctx.packageManager.packageInstaller
        return try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setSize(push.file.length())
            if (push.pkg.isNotEmpty()) params.setAppPackageName(push.pkg)
            // The session id is also the PendingIntent's request code, so each session gets its
            // own intent, and FLAG_UPDATE_CURRENT only replaces the extras of that session's
            // intent.
            val sid = installer.createSession(params)
            installer.openSession(sid).use { session ->
                session.openWrite("base.apk", 0, push.file.length()).use { out ->
                    push.file.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to disk before the stream closes and the session
                    // is committed.
                    session.fsync(out)
                }
                // Set before commit, which may report at once.
                changed(push, Msg(R.string.push_waiting_tv))
                session.commit(statusSender(ctx, push.id, sid))
            }
            Diag.log("已交给系统安装：${push.name}（会话 $sid）")
            true
        } catch (e: Exception) {
            Diag.log("安装 ${push.name} 失败：$e")
            changed(push, Msg(R.string.push_install_failed))
            false
        }
    }

    private fun statusSender(ctx: Context, id: String, sid: Int): android.content.IntentSender {
        // Synchronized so that concurrent commits register one receiver for a context; a different
        // context registers another one.
        synchronized(this) {
            if (listening !== ctx) {
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) = status(c, intent)
                }
                // From Android 13 a runtime receiver must state whether it is exported; it is not,
                // because the only sender is this app's own PendingIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ctx.registerReceiver(receiver, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
                else ctx.registerReceiver(receiver, IntentFilter(ACTION))
                listening = ctx
            }
        }
        // setPackage limits the broadcast to this app.
        val intent = Intent(ACTION).setPackage(ctx.packageName).putExtra(EXTRA_ID, id)
        // Mutable: the installer fills in its status.
        return PendingIntent.getBroadcast(ctx, sid, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender
    }

    /**
     * Status broadcasts for unknown ids are ignored, and a missing status counts as a failure.
     */
    private fun status(ctx: Context, intent: Intent) {
        val push = pushes[intent.getStringExtra(EXTRA_ID)] ?: return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        Diag.log("安装 ${push.name}：状态 $status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()}")
        changed(push, Msg(when (status) {
            // The system asks the user to confirm and sends the intent for its dialog. That intent
            // is started as a new task because the context is not an activity, and a further
            // status broadcast follows once the user answers.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm == null) R.string.push_install_failed else {
                    ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    R.string.push_waiting_confirm
                }
            }
            // Success is shown with the btn_done text.
            PackageInstaller.STATUS_SUCCESS -> R.string.btn_done
            PackageInstaller.STATUS_FAILURE_ABORTED -> R.string.push_cancelled_install
            PackageInstaller.STATUS_FAILURE_BLOCKED -> R.string.push_blocked
            PackageInstaller.STATUS_FAILURE_CONFLICT -> R.string.push_conflict
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> R.string.push_incompatible
            PackageInstaller.STATUS_FAILURE_INVALID -> R.string.push_invalid
            PackageInstaller.STATUS_FAILURE_STORAGE -> R.string.push_storage_full
            else -> R.string.push_install_failed
        }))
    }

    /** Starts the pushed package's launcher activity, the TV's own one first. */
    fun open(id: String): Msg {
        val push = pushes[id] ?: throw KeyFailed(Msg(R.string.push_no_record))
        val ctx = App.ctx
        val pm = ctx.packageManager
        // The TV (leanback) launcher entry is tried before the ordinary one. An empty package name
        // or a package with neither entry gives push_no_launcher.
        val launch = push.pkg.takeIf { it.isNotEmpty() }
            ?.let { pm.getLeanbackLaunchIntentForPackage(it) ?: pm.getLaunchIntentForPackage(it) }
            ?: throw KeyFailed(Msg(R.string.push_no_launcher))
        ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        Diag.log("已打开 ${push.name}")
        // Returns push_opened as the reply and broadcasts it.
        return changed(push, Msg(R.string.push_opened))
    }

    /**
     * Each state's text is rendered with the given context, so the caller chooses the language.
     */
    fun views(ctx: Context): List<View> = pushes.values.sortedBy { it.time }
        .map { View(it.id, it.name, it.version, it.from, it.size, it.state.text(ctx), it.time) }
}
