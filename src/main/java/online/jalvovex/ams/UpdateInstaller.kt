/*
 * Downloads an app update APK on a worker thread, verifies it against the release record and the
 * installed app, and installs it through the platform PackageInstaller, all tied to one
 * ComponentActivity's lifecycle. download shows a progress dialog, reuses or fetches the cached
 * file, and on success offerInstall asks the user; allowed and requestPermission gate on the
 * unknown-sources permission, and the settings launcher resumes the install with pendingFile once
 * the user returns. startInstall registers a non-exported receiver and commits a session off the
 * UI thread; each result broadcast either shows the system confirmation, defers it to onResume
 * through pendingConfirmation, or ends with clearReceiver. The downloading and installReceiver
 * fields are single-flight guards: while either is set, a new download is refused.
 */
package online.jalvovex.ams

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Construction calls registerForActivityResult, which AndroidX only permits before the activity
 * reaches STARTED, so an instance must be created during activity initialisation.
 */
class UpdateInstaller(private val activity: ComponentActivity) :
    DefaultLifecycleObserver {

    /**
     * Cache subdirectory that keeps only the current target APK; every other file in it is deleted
     * at the start of each download.
     */
    private val directory = File(activity.cacheDir, "apk-updates")
    /**
     * Runs on return from the unknown-sources settings screen; the result code is ignored and
     * allowed() is checked again instead.
     */
    private val settings =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // With no recorded file, for example when the launch was never made through
            // requestPermission, the return does nothing.
            val pending = pendingFile ?: return@registerForActivityResult
            // Cleared before installing so that a later return from settings cannot start the same
            // file a second time.
            pendingFile = null
            if (allowed()) startInstall(pending)
            else toast("\u5c1a\u672a\u5141\u8bb8 AMS \u5b89\u88c5\u5e94\u7528\u3002\u53ef\u4ee5\u518d\u6b21\u68c0\u67e5\u66f4\u65b0\u540e\u91cd\u8bd5\u5b89\u88c5\u3002")
        }
    private var pendingFile: File? = null
    /**
     * Confirmation intent received while the activity was not resumed; onResume launches it once
     * and clears it.
     */
    private var pendingConfirmation: Intent? = null
    private var installReceiver: BroadcastReceiver? = null
    private var progressDialog: AlertDialog? = null
    /**
     * Non-null only while a download thread runs, and it is the same flag the cancel button sets,
     * so it doubles as that download's cancellation token.
     */
    private var downloading: AtomicBoolean? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        pendingConfirmation?.let {
            pendingConfirmation = null
            showSystemConfirmation(it)
        }
    }

    /**
     * Setting the flag makes the worker stop at its next cancellation check; the dialog is
     * dismissed and the receiver unregistered so neither outlives the activity.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        downloading?.set(true)
        progressDialog?.dismiss()
        clearReceiver()
    }

    /**
     * Returns true while a download is in flight, showing its dialog again so callers can surface
     * it instead of starting another.
     */
    fun showActiveDownload(): Boolean {
        if (downloading == null) return false
        progressDialog?.show()
        return true
    }

    fun download(release: UpdateRelease) {
        // Refuses to start while a download is running or an install session is waiting for its
        // result.
        if (showActiveDownload() || installReceiver != null) return
        val cancelled = AtomicBoolean(false)
        downloading = cancelled
        val progress = ProgressBar(
            activity, null, android.R.attr.progressBarStyleHorizontal,
        ).apply { max = 100 }
        // The dialog is not cancelable, so only the negative button stops the download; it sets
        // the shared flag and the thread notices before its next read.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0")
            .setMessage("0%")
            .setView(progress)
            .setCancelable(false)
            .setNegativeButton("\u53d6\u6d88\u4e0b\u8f7d") { _, _ -> cancelled.set(true) }
            .create()
        progressDialog = dialog
        dialog.show()
        Thread({
            val result = runCatching {
                if (!directory.isDirectory && !directory.mkdirs()) {
                    throw IOException("\u65e0\u6cd5\u521b\u5efa\u4e0b\u8f7d\u76ee\u5f55\u3002")
                }
                val target = File(directory, release.filename)
                // Removes every other file in the directory, such as older APKs, so only the
                // target survives and may be reused.
                directory.listFiles().orEmpty()
                    .filterNot { it == target }
                    .forEach(File::delete)
                // An existing target is reused only if verify passes; any exception from verify
                // deletes it and forces a fresh download.
                if (!target.isFile || runCatching { verify(target, release) }.isFailure) {
                    target.delete()
                    downloadVerified(target, release, cancelled) { value ->
                        activity.runOnUiThread {
                            // Progress reaches 100 when the stream is complete, but verify still
                            // has to run, so the message changes to a verifying notice instead of
                            // a percentage.
                            progress.progress = value
                            dialog.setMessage(
                                if (value == 100) "\u6b63\u5728\u6821\u9a8c\u5b89\u88c5\u5305\u2026"
                                else "$value%"
                            )
                        }
                    }
                }
                target
            }
            // Guard fields are reset on the UI thread before the destroyed check, so the state is
            // cleared even when the result is discarded.
            activity.runOnUiThread {
                downloading = null
                progressDialog = null
                if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
                dialog.dismiss()
                // A cancelled download ends silently; its CancellationException result is
                // discarded.
                if (cancelled.get()) return@runOnUiThread
                // Only an UpdateError's message is shown; any other failure, such as a network or
                // file error, gets the generic message, and Retry calls download again with the
                // guards already cleared.
                result.fold(
                    onSuccess = { offerInstall(it, release.version) },
                    onFailure = { error ->
                        AlertDialog.Builder(activity)
                            .setTitle("\u66f4\u65b0\u4e0b\u8f7d\u5931\u8d25")
                            .setMessage(
                                (error as? UpdateError)?.message
                                    ?: "\u65e0\u6cd5\u5b8c\u6210\u4e0b\u8f7d\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002"
                            )
                            .setNegativeButton("\u5173\u95ed", null)
                            .setPositiveButton("\u91cd\u8bd5") { _, _ ->
                                download(release)
                            }.show()
                    },
                )
            }
        }, "ams-apk-download").start()
    }

    private fun downloadVerified(
        target: File,
        release: UpdateRelease,
        cancelled: AtomicBoolean,
        onProgress: (Int) -> Unit,
    ) {
        // Requires twice the release size free, so a 40 MB release needs 80 MB of usable space in
        // the cache directory.
        if (directory.usableSpace < release.size * 2) {
            throw UpdateError("\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u540e\u91cd\u8bd5\u3002")
        }
        // Bytes go to a partial file of this download alone, renamed to target only after verify
        // passes, so target never holds a truncated or unverified download and a cancelled
        // download's cleanup never removes another download's file.
        val partial = File.createTempFile("${release.filename}.", ".partial.apk", directory)
        // The URL is built from release.filename; with redirects disabled, a 3xx reply fails the
        // HTTP_OK check below like any other status.
        val url = URL("https://updates.example/download/android/files/${release.filename}")
        require(url.protocol == "https")
        val connection = url.openConnection() as HttpURLConnection
        // Connect waits at most 8 s and each read at most 10 s, so a stalled stream fails instead
        // of hanging the thread.
        connection.connectTimeout = 8_000
        connection.readTimeout = 10_000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Download unavailable")
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    var lastProgress = -1
                    while (true) {
                        // Cancellation is checked before every read, so a cancelled download may
                        // still wait out one blocked read.
                        if (cancelled.get()) throw CancellationException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The size check runs before writing, so the partial file never exceeds
                        // release.size; it also means a zero size throws before the division below
                        // can divide by zero.
                        if (total > release.size) {
                            throw UpdateError("\u5b89\u88c5\u5305\u5927\u5c0f\u4e0e\u53d1\u884c\u4fe1\u606f\u4e0d\u4e00\u81f4\u3002")
                        }
                        output.write(buffer, 0, read)
                        // Whole percentage, rounded down: with size 2,000,000 and total 655,360
                        // the result is 32; only changes are reported, so there are at most 101
                        // callbacks.
                        val progress = (total * 100 / release.size).toInt()
                        if (progress != lastProgress) {
                            lastProgress = progress
                            onProgress(progress)
                        }
                    }
                }
            }
            // The partial file is verified and cancellation checked again before the rename, so a
            // cancel during hashing never leaves a target behind; after a successful rename the
            // delete in finally finds nothing.
            verify(partial, release)
            if (cancelled.get()) throw CancellationException()
            if (!partial.renameTo(target)) throw IOException("Cannot retain downloaded APK")
        } finally {
            connection.disconnect()
            partial.delete()
        }
    }

    private fun verify(file: File, release: UpdateRelease) {
        if (file.length() != release.size) {
            throw UpdateError("\u5b89\u88c5\u5305\u5927\u5c0f\u4e0e\u53d1\u884c\u4fe1\u606f\u4e0d\u4e00\u81f4\u3002")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Formats each byte as two lowercase hex digits, for example 10 as "0a" and -1 as "ff", so
        // release.sha256 must be 64 lowercase hex characters to match.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != release.sha256) {
            throw UpdateError("\u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u3002")
        }
        // Signing data is requested with the flag that matches the API level, and the same flag
        // serves both the archive and the installed package.
        val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val archive = activity.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            signatureFlag,
        ) ?: throw UpdateError("\u65e0\u6cd5\u8bfb\u53d6\u5b89\u88c5\u5305\u4fe1\u606f\u3002")
        val installed = activity.packageManager.getPackageInfo(
            activity.packageName,
            signatureFlag,
        )
        val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION") archive.versionCode.toLong()
        }
        val installedSigners = installed.signers()
        // Accepts only the same package, the exact version code from the release, a code strictly
        // above the running build (no downgrade or reinstall), and a non-empty signer set equal to
        // the installed app's.
        if (
            archive.packageName != activity.packageName ||
            archiveCode != release.code ||
            archiveCode <= BuildConfig.VERSION_CODE ||
            installedSigners.isEmpty() ||
            installedSigners != archive.signers()
        ) {
            throw UpdateError("\u5b89\u88c5\u5305\u7684\u5e94\u7528\u3001\u7248\u672c\u6216\u7b7e\u540d\u6821\u9a8c\u5931\u8d25\u3002")
        }
    }

    /**
     * Reads apkContentsSigners on API 28+ and signatures before it; a null becomes an empty set,
     * and comparing sets ignores signer order.
     */
    private fun PackageInfo.signers(): Set<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION") signatures
    }.orEmpty().toSet()

    /**
     * Choosing Later keeps the verified file in the cache, so the next download for this release
     * reuses it after verify passes.
     */
    private fun offerInstall(file: File, version: String) {
        AlertDialog.Builder(activity)
            .setTitle("\u66f4\u65b0\u5df2\u4e0b\u8f7d")
            .setMessage(version + " \u5df2\u901a\u8fc7\u6821\u9a8c\uff0c\u53ef\u4ee5\u8986\u76d6\u5b89\u88c5\u3002")
            .setNegativeButton("\u7a0d\u540e", null)
            .setPositiveButton("\u7acb\u5373\u5b89\u88c5") { _, _ ->
                if (allowed()) startInstall(file) else requestPermission(file)
            }.show()
    }

    /**
     * canRequestPackageInstalls exists only from API 26, so earlier versions are treated as
     * allowed.
     */
    private fun allowed(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        activity.packageManager.canRequestPackageInstalls()

    private fun requestPermission(file: File) {
        AlertDialog.Builder(activity)
            .setTitle("\u5141\u8bb8\u5b89\u88c5\u66f4\u65b0")
            .setMessage("\u8bf7\u5728 Android \u8bbe\u7f6e\u4e2d\u5f00\u542f\u300c\u5141\u8bb8\u6765\u81ea\u6b64\u6765\u6e90\u7684\u5e94\u7528\u300d\uff0c\u8fd4\u56de\u540e\u7ee7\u7eed\u5b89\u88c5\u3002")
            .setNegativeButton("\u53d6\u6d88", null)
            .setPositiveButton("\u524d\u5f80\u8bbe\u7f6e") { _, _ ->
                pendingFile = file
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                )
                // A failed launch, such as no activity handling the settings action, clears the
                // recorded file so a later return does not install it.
                runCatching { settings.launch(intent) }.onFailure {
                    pendingFile = null
                    toast("\u65e0\u6cd5\u6253\u5f00\u5b89\u88c5\u6743\u9650\u8bbe\u7f6e\u3002")
                }
            }.show()
    }

    private fun startInstall(file: File) {
        // Only one session may wait for results at a time, because installReceiver holds a single
        // receiver.
        if (installReceiver != null) return
        val installer = activity.packageManager.packageInstaller
        // The action is scoped to this package, and the broadcast is both addressed to this
        // package and received only by a non-exported receiver.
        val action = "${activity.packageName}.UPDATE_RESULT"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != action) return
                // A missing status defaults to STATUS_FAILURE and takes the failure branch.
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    // The receiver stays registered after this status, because the final success
                    // or failure broadcast is still to come.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirmation == null) {
                            clearReceiver()
                            toast("\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u786e\u8ba4\u3002")
                        } else if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            showSystemConfirmation(confirmation)
                        } else {
                            pendingConfirmation = confirmation
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS -> {
                        clearReceiver()
                        // The installed APK is removed from the cache after success.
                        file.delete()
                    }
                    else -> {
                        clearReceiver()
                        toast("\u5b89\u88c5\u672a\u5b8c\u6210\uff0c\u53ef\u4ee5\u518d\u6b21\u68c0\u67e5\u66f4\u65b0\u540e\u91cd\u8bd5\u5b89\u88c5\u3002")
                    }
                }
            }
        }
        // The receiver is registered before the session is committed, so no result broadcast can
        // arrive unheard.
        ContextCompat.registerReceiver(
            activity, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        installReceiver = receiver
        Thread({
            var sessionId: Int? = null
            // Any exception while creating, writing or committing marks the attempt as failed, and
            // a session that was already created is abandoned.
            val committed = try {
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ).apply {
                    setAppPackageName(activity.packageName)
                    setSize(file.length())
                    // On Android 12 and later the session explicitly asks for the system
                    // confirmation step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
                        )
                    }
                }
                val id = installer.createSession(params)
                sessionId = id
                // Writes the whole APK as a single split and calls fsync so the bytes are on disk
                // before commit.
                installer.openSession(id).use { session ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        file.inputStream().use { input -> input.copyTo(output) }
                        session.fsync(output)
                    }
                    val result = Intent(action).setPackage(activity.packageName)
                    // Android 12+ needs FLAG_MUTABLE here because the installer adds EXTRA_STATUS
                    // and other extras to the broadcast; the session id as request code keeps each
                    // session's PendingIntent distinct.
                    var flags = PendingIntent.FLAG_UPDATE_CURRENT
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
                    session.commit(
                        PendingIntent.getBroadcast(activity, id, result, flags)
                            .intentSender
                    )
                }
                true
            } catch (e: Exception) {
                false
            }
            if (!committed) {
                sessionId?.let { runCatching { installer.abandonSession(it) } }
                // Failure cleanup runs on the UI thread, where installReceiver is otherwise
                // changed.
                activity.runOnUiThread {
                    clearReceiver()
                    toast("\u65e0\u6cd5\u63d0\u4ea4\u5b89\u88c5\uff0c\u8bf7\u91cd\u8bd5\u3002")
                }
            }
        }, "ams-apk-install").start()
    }

    private fun showSystemConfirmation(confirmation: Intent) {
        // If the confirmation cannot start, no further status is handled, so the receiver is
        // released and the user is told.
        if (runCatching { activity.startActivity(confirmation) }.isFailure) {
            clearReceiver()
            toast("\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u786e\u8ba4\u3002")
        }
    }

    private fun clearReceiver() {
        // Repeated calls are harmless: the null check prevents a second unregisterReceiver, which
        // would throw IllegalArgumentException.
        val receiver = installReceiver ?: return
        activity.unregisterReceiver(receiver)
        installReceiver = null
    }

    private fun toast(text: String) {
        // Toasts are skipped once the activity is destroyed, which can happen before a worker's
        // callback arrives.
        if (!activity.isDestroyed) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Failures of this type carry a message meant for the user, while every other exception is
     * shown only as a generic message.
     */
    private class UpdateError(message: String) : IOException(message)
}
