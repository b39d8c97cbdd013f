/*
 * Tests exporting recordings through the recordings channel. An export opens a create-document
 * picker, and its answer stays pending until the result comes back through MainActivity's
 * onActivityResult. The result may bring a document, which receives a copy of the file, or a
 * cancellation, which answers false; cancelExport also answers a pending export false. Files
 * outside the owner's folder, expired exports, and a second export while one is pending are
 * refused with STORAGE.
 */
package com.solnolor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingFilesTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * The owner is a 64-character hex name, the same length as the stranger folder below.
   */
  private val owner = "0123456789abcdef".repeat(4)
  /**
   * Each owner has a folder under the root the channel reports.
   */
  private val folder = File(activity.call("recordings", "root").value as String, owner).apply { mkdirs() }

  private fun recording(name: String, bytes: ByteArray) = File(folder, name).apply { writeBytes(bytes) }

  /**
   * By default the export expires one minute ahead, so it is still valid.
   */
  private fun export(file: File, expiresAt: Long = System.currentTimeMillis() + 60_000) =
    activity.call("recordings", "export", "path" to file.path, "owner" to owner, "expiresAt" to expiresAt)

  /** Answers the picker that the export opened, as the system hands its result to MainActivity. */
  private fun pick(code: Int, document: Uri?) {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
    assertEquals("video/mp4", started.intent.type)
    // A cancelled result carries no Intent at all.
    shadowOf(activity).receiveResult(started.intent, code, document?.let { Intent().setData(it) })
  }

  @Test
  fun anExportCopiesEachChosenRecordingIntoItsDocument() {
    for ((name, bytes) in listOf("first.mp4" to byteArrayOf(1, 2, 3), "second.mp4" to "second trip".toByteArray())) {
      // Each round gets its own document Uri, and the shadow content resolver routes writes to it
      // into an in-memory stream.
      val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$name")
      val written = ByteArrayOutputStream()
      shadowOf(activity.contentResolver).registerOutputStream(document, written)
      val answer = export(recording(name, bytes))
      pick(Activity.RESULT_OK, document)
      // The copy finishes off the main looper, so the test polls until the answer arrives.
      waitUntil { answer.answered }
      assertEquals(true, answer.value)
      assertArrayEquals(bytes, written.toByteArray())
    }
  }

  @Test
  fun aCancelledPickerOrCancelExportAnswersFalse() {
    val file = recording("trip.mp4", byteArrayOf(7))
    val cancelled = export(file)
    pick(Activity.RESULT_CANCELED, null)
    // A cancelled picker answers false as soon as its result is received.
    assertEquals(false, cancelled.value)
    val withdrawn = export(file)
    // cancelExport answers the pending export false and replies to itself with null.
    val cancel = activity.call("recordings", "cancelExport", "owner" to owner)
    assertEquals(false, withdrawn.value)
    assertEquals(true, cancel.answered)
    assertNull(cancel.value)
  }

  @Test
  fun exportsOutsideTheOwnersFolderWhilePendingOrExpiredAnswerStorage() {
    val file = recording("trip.mp4", byteArrayOf(1))
    val stranger = File(File(folder.parentFile, "f".repeat(64)).apply { mkdirs() }, "trip.mp4").apply { writeBytes(byteArrayOf(2)) }
    // A file in another owner's folder is refused.
    assertEquals("STORAGE", export(stranger).error)
    // A ".." path that leads into the stranger's folder is refused as well.
    assertEquals("STORAGE", export(File(folder, "../" + "f".repeat(64) + "/trip.mp4")).error)
    assertEquals("STORAGE", export(file, expiresAt = System.currentTimeMillis() - 1).error)
    assertNull(export(file).error)
    // The export before this one is still waiting for its picker, so a second export is refused.
    assertEquals("STORAGE", export(file).error)
  }
}
