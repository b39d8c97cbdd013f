/*
 * Keeps private trip recordings under the app's no-backup directory and exports one of them at a
 * time through the system document picker, in answer to Flutter method-channel calls. handle
 * serves "root", "export" and "cancelExport". An export stores a pending Export that holds the
 * caller's Result, and the activity must forward its activity results to onResult, which copies
 * the file on a background thread and replies on the UI thread. Only one export can be pending at
 * once, and any exception inside handle is reported as a STORAGE error.
 */
package com.solnolor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream

class RecordingFiles(private val activity: Activity) {
    /**
     * Request codes run from 27142 to 27999 and then wrap, so onResult ignores a result that
     * carries an older request's code.
     */
    private var nextRequest = 27142
    /**
     * Holds the single in-flight export; while it is non-null, new exports fail, and onResult,
     * cancelExport or a failed launch clears it.
     */
    private var pending: Export? = null
    private val root get() = File(activity.noBackupFilesDir, "trip-recordings")

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "root" -> {
                    check(root.isDirectory || root.mkdirs())
                    result.success(root.path)
                }
                "export" -> {
                    // canonicalFile resolves ".." and symlinks so the prefix check below compares
                    // real paths; a missing argument throws and becomes a STORAGE error.
                    val source = File(call.argument<String>("path")!!).canonicalFile
                    val owner = call.argument<String>("owner")!!
                    val until = call.argument<Number>("expiresAt")!!.toLong()
                    // The source must sit strictly inside root/owner, where owner is exactly 64
                    // lowercase hex characters; the appended separator stops root/ab from matching
                    // root/abc. It must also be an existing .mp4 file, and expiresAt, in epoch
                    // milliseconds, must still lie in the future.
                    check(
                        pending == null &&
                            owner.matches(Regex("[0-9a-f]{64}")) &&
                            source.path.startsWith("${File(root, owner).canonicalPath}${File.separator}") &&
                            source.extension == "mp4" && source.isFile &&
                            System.currentTimeMillis() < until
                    )
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "video/mp4"
                        putExtra(Intent.EXTRA_TITLE, source.name)
                    }
                    val request = nextRequest
                    // For example, request 27999 makes the next code 27142.
                    nextRequest = if (request >= 27999) 27142 else request + 1
                    pending = Export(request, owner, source, until, result)
                    // If the picker cannot start, pending is cleared so later exports are not
                    // blocked, and the error reaches the outer catch.
                    try {
                        activity.startActivityForResult(intent, request)
                    } catch (error: Exception) {
                        pending = null
                        throw error
                    }
                }
                "cancelExport" -> {
                    pending?.let {
                        // Only the owner that started the export can cancel it; the original
                        // Result gets false and this call gets null.
                        if (call.argument<String>("owner") == it.owner) {
                            pending = null
                            activity.finishActivity(it.request)
                            it.result.success(false)
                        }
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("STORAGE", "No se pudo abrir la grabación privada", null)
        }
    }

    fun onResult(request: Int, code: Int, intent: Intent?) {
        val exported = pending ?: return
        if (request != exported.request) return
        pending = null
        val uri = intent?.data
        if (code != Activity.RESULT_OK || uri == null) {
            exported.result.success(false)
            return
        }
        Thread {
            val copied = runCatching {
                // Expiry is checked again because the user may stay in the picker past the
                // deadline; mode "wt" truncates any content already in the chosen document.
                check(System.currentTimeMillis() < exported.until)
                activity.contentResolver.openOutputStream(uri, "wt")!!.use { output ->
                    exported.file.inputStream().use { input -> input.copyTo(output) }
                }
            }.isSuccess
            // After a failed copy, deleting the document is best effort and its own failure is
            // ignored.
            if (!copied) runCatching { DocumentsContract.deleteDocument(activity.contentResolver, uri) }
            activity.runOnUiThread {
                if (copied) exported.result.success(true)
                else exported.result.error("EXPORT_FAILED", "No se pudo guardar el vídeo", null)
            }
        }.start()
    }

    private data class Export(
        val request: Int, val owner: String, val file: File,
        val until: Long, val result: MethodChannel.Result,
    )
}
