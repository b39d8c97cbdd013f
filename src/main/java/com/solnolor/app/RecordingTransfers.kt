/*
 * Serves Flutter method-channel calls that bind a native owner:session marker, schedule persisted
 * JobScheduler work for recording transfers, cancel that work and report its progress. Every call
 * first requires owner and session to be 64-character lowercase hex, then collects the pending
 * jobs aimed at RecordingTransferJob. "bind" must run before "enqueue", because enqueue requires
 * the marker file to hold the same owner:session. Staged files sit at
 * owner/id/channel-sha256.transfer, and the length of the ".part" file beside each one is read as
 * bytes written so far.
 */
package com.solnolor.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.UUID

object RecordingTransfers {
  private val hex = Regex("[a-f0-9]{64}")
  private fun root(c: Context) = File(c.noBackupFilesDir, "trip-recordings")
  private fun binding(c: Context) = File(root(c), ".native-session")

  /**
   * Compares the marker file's text with the bundle's owner and session; a missing or unreadable
   * file gives false, so no job counts as bound before "bind".
   */
  fun bound(c: Context, b: PersistableBundle) = try {
    binding(c).readText() == "${b.getString("owner")}:${b.getString("session")}"
  } catch (_: Throwable) { false }

  /**
   * The !! makes a bundle without owner or id throw; with channel 1 the file is
   * "<id>/1-<sha>.transfer" inside the owner's folder.
   */
  fun stage(c: Context, b: PersistableBundle) = File(
    File(root(c), b.getString("owner")!!),
    "${b.getString("id")!!}/${b.getInt("channel")}-${b.getString("sha256")}.transfer"
  )

  /**
   * The key leaves out sha256, so the duplicate check below compares the hash separately.
   */
  private fun identity(b: PersistableBundle) =
    "${b.getString("id")}:${b.getInt("channel")}"

  fun handle(c: Context, call: MethodCall, result: MethodChannel.Result) {
    try {
      val owner = call.argument<String>("owner")!!
      val session = call.argument<String>("session")!!
      require(hex.matches(owner) && hex.matches(session))
      val scheduler = c.getSystemService(JobScheduler::class.java)
      val component = ComponentName(c, RecordingTransferJob::class.java)
      val jobs = scheduler.allPendingJobs
        .filter { it.service == component }
      val marker = "$owner:$session"
      fun binding() = binding(c)
      when (call.method) {
        "bind" -> {
          // The marker is rewritten only when it differs, so a repeated bind cancels nothing.
          if (!binding().exists() || binding().readText() != marker) {
            check(root(c).isDirectory || root(c).mkdirs())
            // Writing a temporary file and renaming it keeps bound() from reading a half-written
            // marker.
            val next = File(root(c), ".native-session.tmp")
            next.writeText(marker)
            check(next.renameTo(binding()))
            jobs.filter { !bound(c, it.extras) }
              .forEach { scheduler.cancel(it.id) }
          }
          result.success(null)
        }
        "enqueue" -> {
          val id = call.argument<String>("id")!!
          // Requires a canonical UUID string, apart from letter case.
          require(UUID.fromString(id).toString() == id.lowercase(Locale.ROOT))
          val sha = call.argument<String>("sha256")!!
          val channel = call.argument<Number>("channel")!!.toInt()
          val size = call.argument<Number>("size")!!.toLong()
          val until = call.argument<Number>("until")!!.toLong()
          val ticket = call.argument<String>("ticket")!!
          val endpoint = URL(call.argument<String>("url")!!)
          // The URL must be https with exactly /api/v1/recordings/<id>/<channel> and no
          // credentials, query or fragment, and the ticket must be a single line. A missing marker
          // file makes readText throw, so an unbound session gets the error result.
          require(hex.matches(sha) && channel in 0..1 &&
            size > 0 && until > System.currentTimeMillis() && ticket.isNotBlank() &&
            !ticket.contains('\n') && !ticket.contains('\r') &&
            endpoint.protocol == "https" && endpoint.userInfo == null &&
            endpoint.query == null && endpoint.ref == null &&
            endpoint.path == "/api/v1/recordings/$id/$channel" &&
            binding().readText() == marker
          )
          val extras = PersistableBundle().apply {
            putString("owner", owner); putString("session", session)
            putString("id", id)
            putString("sha256", sha); putString("url", endpoint.toString())
            putString("ticket", ticket); putInt("channel", channel)
            putLong("size", size); putLong("until", until)
          }
          val output = stage(c, extras)
          // A staged file that already has the full size needs no job.
          if (output.length() == size) {
            result.success("ready")
            return
          }
          val alreadyPending = jobs.any { existing ->
            val e = existing.extras
            bound(c, e) && identity(e) == identity(extras) &&
              e.getString("sha256") == sha
          }
          if (alreadyPending) {
            result.success("queued")
            return
          }
          // Bytes still to be written by transfers already pending
          val reserved = jobs.sumOf { existing ->
            val e = existing.extras
            val total = e.getLong("size")
            val part = File("${stage(c, e).path}.part").length()
            (total - part).coerceAtLeast(0)
          }
          // Free space kept in reserve beyond pending transfers
          val margin = 16L * 1024 * 1024
          // Example: with 100 MB usable, 50 MB reserved and the 16 MB margin, 34 MB remain. A 40
          // MB transfer with 10 MB already in ".part" needs 30 MB, so it goes ahead.
          if (root(c).usableSpace - reserved - margin <
            size - File("${output.path}.part").length()
          ) {
            result.success("noSpace")
            return
          }
          // Job ids set aside for recording transfers
          val free = (64_000..64_079).firstOrNull {
            scheduler.getPendingJob(it) == null
          }
          if (free == null) {
            result.success("deferred")
            return
          }
          // The job stays scheduled across reboots, runs on any network and backs off
          // exponentially, starting at 30 seconds.
          val job = JobInfo.Builder(free, component)
            .setExtras(extras).setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(
              30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL
            ).build()
          result.success(
            if (scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) "queued"
            else "deferred"
          )
        }
        "cancel" -> {
          // The marker is deleted only when it belongs to this caller. This owner's and session's
          // jobs are cancelled in either case.
          if (binding().isFile && binding().readText() == marker) {
            check(binding().delete())
          }
          jobs.filter {
            it.extras.getString("owner") == owner &&
            it.extras.getString("session") == session
          }.forEach { scheduler.cancel(it.id) }
          result.success(null)
        }
        "progress" -> {
          // Maps "id:channel" to the bytes in ".part" for the jobs bound to the current session
          // that belong to this owner.
          val bytes = jobs.filter { bound(c, it.extras) && it.extras.getString("owner") == owner }
            .associate {
              identity(it.extras) to File("${stage(c, it.extras).path}.part").length()
            }
          result.success(bytes)
        }
        else -> result.notImplemented()
      }
    } catch (_: Exception) {
      // Failed require and check calls, parse errors and null arguments all end in this one error
      // code.
      result.error("TRANSFER", "No se pudo preparar la transferencia privada", null)
    }
  }
}
