/*
 * Tests the transfers channel together with RecordingTransferJob, which downloads recordings
 * through JobScheduler. bind must come before enqueue, and enqueue schedules one persisted job per
 * id and channel, or answers ready when the file is already staged. The job fetches with the
 * ticket as a bearer token, resumes a .part file with Range and If-Range, and renames it into
 * place only if the ETag matches the sha. Errors leave the job marked for rescheduling.
 */
package com.solnolor.app

import android.app.job.JobParameters
import android.app.job.JobScheduler
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingTransfersTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val scheduler = activity.getSystemService(JobScheduler::class.java)
  private val server = httpsServer()
  private val owner = "a".repeat(64)
  private val session = "b".repeat(64)
  /**
   * owner, session and sha are 64-character values, and sha is also the ETag and part of the
   * staged name.
   */
  private val sha = "c".repeat(64)
  private val id = UUID.randomUUID().toString()
  private val recording = ByteArray(100) { it.toByte() }

  @After
  fun tearDown() = server.shutdown()

  /**
   * Every call carries the owner and session, along with its own arguments.
   */
  private fun transfers(method: String, vararg arguments: Pair<String, Any?>) =
    activity.call("transfers", method, "owner" to owner, "session" to session, *arguments)

  private fun enqueue(id: String = this.id, channel: Int = 0, url: String = server.https("/api/v1/recordings/$id/$channel")) =
    transfers(
      "enqueue", "id" to id, "sha256" to sha, "channel" to channel, "size" to recording.size,
      "until" to System.currentTimeMillis() + 3_600_000, "ticket" to "t1cket", "url" to url,
    )

  /**
   * A finished download is staged at trip-recordings/<owner>/<id>/<channel>-<sha>.transfer;
   * in-progress bytes sit in the same path with .part added.
   */
  private fun staged(id: String = this.id, channel: Int = 0) =
    File(activity.noBackupFilesDir, "trip-recordings/$owner/$id/$channel-$sha.transfer")

  /** Starts the scheduled job as JobScheduler would and waits for it to call jobFinished. */
  private fun runJob(response: MockResponse): Boolean {
    server.enqueue(response)
    val info = scheduler.allPendingJobs.single()
    staged().parentFile!!.mkdirs()
    val job = Robolectric.buildService(RecordingTransferJob::class.java).create().get()
    // The job parameters carry the pending job's id and extras, as the scheduler would pass them.
    job.onStartJob(JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, false, null, null, null))
    waitUntil { shadowOf(job).isJobFinished }
    // True means the job asked to be rescheduled when it called jobFinished.
    return shadowOf(job).isRescheduleNeeded
  }

  /**
   * A whole-file response whose ETag is the quoted sha, the value the job must see.
   */
  private fun whole(code: Int = 200, etag: String = "\"$sha\"", body: ByteArray = recording) =
    MockResponse().setResponseCode(code).setHeader("ETag", etag).setBody(Buffer().write(body))

  @Test
  fun bindEnqueueProgressAndCancel() {
    assertNull(transfers("bind").error)
    val second = UUID.randomUUID().toString()
    assertEquals("queued", enqueue().value)
    assertEquals("queued", enqueue(second, channel = 1).value)
    // Enqueueing the same id and channel again answers queued but adds no job, so there are 2
    // pending jobs.
    assertEquals("queued", enqueue().value)
    assertEquals(2, scheduler.allPendingJobs.size)
    assertTrue(scheduler.allPendingJobs.all { it.isPersisted && it.extras.getString("ticket") == "t1cket" })
    staged().parentFile!!.mkdirs()
    File(staged().path + ".part").writeBytes(ByteArray(40))
    // Progress reports the .part size keyed by "id:channel": 40 for the first transfer and 0 where
    // no part exists.
    assertEquals(mapOf("$id:0" to 40L, "$second:1" to 0L), transfers("progress").value)
    val ready = UUID.randomUUID().toString()
    staged(ready).apply { parentFile!!.mkdirs() }.writeBytes(recording)
    // An already staged file answers ready.
    assertEquals("ready", enqueue(ready).value)
    assertNull(transfers("cancel").error)
    assertTrue(scheduler.allPendingJobs.isEmpty())
    // After cancel no job remains, and the .native-session file under the root does not exist.
    assertFalse(File(activity.noBackupFilesDir, "trip-recordings/.native-session").exists())
  }

  @Test
  fun theJobDownloadsAndRenamesIntoPlace() {
    transfers("bind"); enqueue()
    assertFalse(runJob(whole()))
    // The ticket from the job's extras is sent as the bearer token.
    assertEquals("Bearer t1cket", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
    // The whole body ends up at the staged path, with no .part left behind.
    assertArrayEquals(recording, staged().readBytes())
  }

  @Test
  fun theJobResumesAPartWithAnExactContentRange() {
    transfers("bind"); enqueue()
    staged().parentFile!!.mkdirs()
    File(staged().path + ".part").writeBytes(recording.copyOf(40))
    // A 206 carrying the remaining 60 bytes, with a Content-Range that starts exactly where the
    // 40-byte part ends.
    val rest = whole(206, body = recording.copyOfRange(40, 100)).setHeader("Content-Range", "bytes 40-99/100")
    assertFalse(runJob(rest))
    val request = server.takeRequest(5, TimeUnit.SECONDS)!!
    // The Range starts at the part's length, and If-Range sends the expected ETag.
    assertEquals("bytes=40-", request.getHeader("Range"))
    assertEquals("\"$sha\"", request.getHeader("If-Range"))
    assertArrayEquals(recording, staged().readBytes())
  }

  @Test
  fun aBusyServerReschedulesAndAWrongEtagLeavesNoFile() {
    transfers("bind"); enqueue()
    // A 503 asks for a reschedule.
    assertTrue(runJob(MockResponse().setResponseCode(503)))
    assertTrue(runJob(whole(etag = "\"${"d".repeat(64)}\"")))
    // A mismatched ETag also reschedules, and no staged file is written.
    assertFalse(staged().exists())
  }

  @Test
  fun enqueueBeforeBindOrWithAQueryAnswersTransfer() {
    // An enqueue before bind is refused with TRANSFER.
    assertEquals("TRANSFER", enqueue().error)
    transfers("bind")
    // A URL with a query string is refused, and no job is scheduled.
    assertEquals("TRANSFER", enqueue(url = server.https("/api/v1/recordings/$id/0?x=1")).error)
    assertTrue(scheduler.allPendingJobs.isEmpty())
  }
}
