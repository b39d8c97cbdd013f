/*
 * Downloads one recording over HTTPS as a scheduled job, writing into a ".part" file beside the
 * final path, resuming from the bytes already there and renaming the file into place once its
 * length equals the expected size. Each job runs on its own thread with a stop flag kept in
 * active. onStopJob sets that flag, and allowed checks it, together with the until deadline and
 * RecordingTransfers.bound, before the download, around every read and before the rename. Only a
 * worker that still owns its map entry and was not stopped calls jobFinished, so a stopped job
 * relies on onStopJob's return value for rescheduling.
 */
package com.solnolor.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.PersistableBundle
import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

class RecordingTransferJob : JobService() {
    /**
     * Maps a job id to its stop flag; the worker removes its own entry when it ends, and onStopJob
     * removes the entry and sets the flag.
     */
    private val active = ConcurrentHashMap<Int, AtomicBoolean>()

    override fun onStartJob(params: JobParameters): Boolean {
        val stopped = AtomicBoolean(false); active[params.jobId] = stopped
        Thread {
            val input = params.extras
            val until = input.getLong("until")
            var connection: HttpsURLConnection? = null
            var reschedule = false
            try {
                if (!allowed(stopped, until, input)) return@Thread
                val file = RecordingTransfers.stage(this, input)
                val part = File(file.path + ".part")
                val size = input.getLong("size")
                val digest = input.getString("sha256")
                // The job ends without downloading if the target directory is missing or the final
                // file already has the expected size.
                if (file.parentFile?.isDirectory != true || file.length() == size) return@Thread
                // A part longer than size counts as empty, so the download starts again from zero:
                // with size 100 and a 120-byte part, existing is 0.
                val existing = part.length().let { if (it <= size) it else 0L }
                // A complete or rejected download still falls through to the rename below
                run download@{
                    if (existing >= size) return@download
                    val url = URL(input.getString("url"))
                    connection = (url.openConnection() as HttpsURLConnection).apply {
                        instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 20_000
                        setRequestProperty(
                            "Authorization",
                            "Bearer ${input.getString("ticket")}",
                        )
                        setRequestProperty("Accept-Encoding", "identity")
                        // The resume asks for the remaining bytes; If-Range with the quoted sha256
                        // lets the server send the whole body with 200 if its entity differs.
                        if (existing > 0L) {
                            setRequestProperty("Range", "bytes=$existing-")
                            setRequestProperty("If-Range", "\"$digest\"")
                        }
                    }
                    val code = connection!!.responseCode
                    // A 200 response rewrites the part from zero, and a 206 response appends at
                    // existing.
                    val start = if (code == 200) 0L else existing
                    // A 206 is accepted only with an exact Content-Range: for existing 40 and size
                    // 100 it must be "bytes 40-99/100". Any other code ends the attempt, and only
                    // 408, 429 and 5xx ask for a reschedule.
                    if (code != 200 && (code != 206 || connection!!.getHeaderField("Content-Range") !=
                                "bytes $existing-${size - 1}/$size")) {
                        reschedule = code == 408 || code == 429 || code >= 500
                        return@download
                    }
                    if (connection!!.getHeaderField("ETag") != "\"$digest\"") throw IllegalStateException()
                    RandomAccessFile(part, "rw").use { output ->
                        output.setLength(start); output.seek(start); var written = start
                        connection!!.inputStream.use { source ->
                            val buffer = ByteArray(65_536)
                            while (allowed(stopped, until, input)) {
                                val count = source.read(buffer)
                                if (count < 0 || !allowed(stopped, until, input)) break
                                if (written + count > size) {
                                    // Emptying the part makes the next attempt start from zero.
                                    output.setLength(0); throw IllegalStateException("size")
                                }
                                output.write(buffer, 0, count); written += count
                            }
                        }
                        // Syncing puts the bytes on disk before the length check and rename rely
                        // on them.
                        output.fd.sync()
                    }
                    // A short part, because the job was stopped, expired or the stream ended
                    // early, asks for a reschedule.
                    reschedule = part.length() != size
                }
                if (allowed(stopped, until, input) && part.length() == size &&
                    !part.renameTo(file)) throw IllegalStateException()
            } catch (e: Exception) {
                reschedule = true
            } finally {
                connection?.disconnect()
                // remove with the flag succeeds only while this worker's entry is still present,
                // and onStopJob has already removed it for a stopped job; a reschedule is also
                // dropped once the deadline has passed or binding fails.
                if (active.remove(params.jobId, stopped) && !stopped.get()) {
                    reschedule = reschedule && allowed(stopped, until, input)
                    jobFinished(params, reschedule)
                }
            }
        }.start()
        return true
    }

    private fun allowed(stopped: AtomicBoolean, until: Long, input: PersistableBundle) =
        !stopped.get() && System.currentTimeMillis() < until &&
            RecordingTransfers.bound(this, input)

    override fun onStopJob(params: JobParameters): Boolean {
        active.remove(params.jobId)?.set(true)
        // The system is asked to retry only while the transfer is still bound and before its
        // deadline.
        return RecordingTransfers.bound(this, params.extras) &&
            System.currentTimeMillis() < params.extras.getLong("until")
    }
}
