/*
 * Checks LocationFixPolicy's pure rules at exact boundaries: when a fix is old enough to need
 * recovery, and how long to wait; how the upload interval doubles and caps; what counts as
 * stationary; which fixes are usable or newer; when a publication is still recent; and when a
 * coarse fix waits for a precise one. All times are given against one fixed now, so no clock is
 * read.
 */
package com.solnolor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationFixPolicyTest {
  private val now = 1_800_000_000_000L

  @Test
  fun recoveryStartsAtTheRoleThresholdAndWaitsUntilThen() {
    // With the flag true the threshold is 9 s, otherwise 15 s, and a fix exactly at the threshold
    // already needs recovery.
    assertTrue(LocationFixPolicy.needsRecovery(true, now - 9_000, now))
    assertFalse(LocationFixPolicy.needsRecovery(true, now - 8_999, now))
    assertTrue(LocationFixPolicy.needsRecovery(false, now - 15_000, now))
    assertFalse(LocationFixPolicy.needsRecovery(false, now - 14_999, now))
    // A time of 0 always needs recovery, and so does a fix more than 30 s ahead of now; a fix
    // exactly 30 s ahead does not.
    assertTrue(LocationFixPolicy.needsRecovery(false, 0, now))
    assertTrue(LocationFixPolicy.needsRecovery(false, now + 30_001, now))
    assertFalse(LocationFixPolicy.needsRecovery(false, now + 30_000, now))
    // The delay is what remains of the threshold: 15 000 − 4 000 = 11 000. A future fix gets the
    // full 15 000, and an overdue one gets 1 000.
    assertEquals(11_000, LocationFixPolicy.recoveryDelay(false, now - 4_000, now))
    assertEquals(15_000, LocationFixPolicy.recoveryDelay(false, now + 30_000, now))
    assertEquals(1_000, LocationFixPolicy.recoveryDelay(true, now - 60_000, now))
  }

  @Test
  fun uploadsBackOffDoublingUpToTheCapAndSlowDownWhenStationary() {
    // The base interval is 3 000 with the flag true and 5 000 without, doubled per step: 3 000×2×2
    // = 12 000, while 3 000×2³ = 24 000 is capped at 15 000. A step of −1 gives the base.
    assertEquals(3_000, LocationFixPolicy.uploadInterval(true, -1))
    assertEquals(12_000, LocationFixPolicy.uploadInterval(true, 2))
    assertEquals(15_000, LocationFixPolicy.uploadInterval(true, 3))
    assertEquals(10_000, LocationFixPolicy.uploadInterval(false, 1))
    assertEquals(15_000, LocationFixPolicy.uploadInterval(false, 9))
    // Being stationary raises the interval to the 15 000 cap; the false third argument keeps the
    // base of 5 000.
    assertEquals(15_000, LocationFixPolicy.uploadInterval(true, 0, true))
    assertEquals(5_000, LocationFixPolicy.uploadInterval(false, 0, false))
  }

  @Test
  fun stationaryMeansAClusterWithSteadyAccuracyAndNearZeroSpeed() {
    // The first argument must be below 3, the second at most 20, the third below 15, and speed
    // below 0.5. An unknown speed of −1 passes, and NaN fails.
    assertTrue(LocationFixPolicy.isStationary(2.99f, 20f, 0f, -1f))
    assertFalse(LocationFixPolicy.isStationary(3f, 10f, 10f, 0f))
    assertFalse(LocationFixPolicy.isStationary(1f, 20.01f, 10f, 0f))
    assertTrue(LocationFixPolicy.isStationary(1f, 10f, 14.99f, 0f))
    assertFalse(LocationFixPolicy.isStationary(1f, 10f, 15f, 0f))
    assertFalse(LocationFixPolicy.isStationary(1f, 10f, 10f, 0.5f))
    assertFalse(LocationFixPolicy.isStationary(Float.NaN, 10f, 10f, 0f))
  }

  @Test
  fun usableFixesStayInRangeAndWithinThirtySecondsOfNow() {
    // Latitude ±90 and longitude ±180 are inclusive, accuracy may be up to 100, and the fix may be
    // up to 30 s either side of now.
    assertTrue(LocationFixPolicy.isUsable(90.0, -180.0, 100f, now - 30_000, now))
    assertTrue(LocationFixPolicy.isUsable(-90.0, 180.0, 0f, now + 30_000, now))
    assertFalse(LocationFixPolicy.isUsable(90.0001, 0.0, 10f, now, now))
    assertFalse(LocationFixPolicy.isUsable(0.0, 180.0001, 10f, now, now))
    assertFalse(LocationFixPolicy.isUsable(0.0, 0.0, 100.01f, now, now))
    assertFalse(LocationFixPolicy.isUsable(0.0, 0.0, Float.NaN, now, now))
    assertFalse(LocationFixPolicy.isUsable(0.0, 0.0, 10f, now - 30_001, now))
    // A fix must be strictly newer than the last fix time; an equal time is rejected.
    assertFalse(LocationFixPolicy.isNewerUsable(0.0, 0.0, 10f, now, now, now))
    assertTrue(LocationFixPolicy.isNewerUsable(0.0, 0.0, 10f, now, now, now - 1))
    assertTrue(LocationFixPolicy.isRecentPublication(now - 30_000, now))
    assertFalse(LocationFixPolicy.isRecentPublication(now - 30_001, now))
    // A last publication at 0 is never recent.
    assertFalse(LocationFixPolicy.isRecentPublication(0, now))
  }

  @Test
  fun aCoarseFixIsHeldOnlyUntilThePreciseDeadline() {
    // A fix coarser than 35 waits only while elapsed time is still below the deadline.
    assertTrue(LocationFixPolicy.shouldWaitForPreciseFix(35.01f, 4_999, 5_000))
    assertFalse(LocationFixPolicy.shouldWaitForPreciseFix(35f, 0, 5_000))
    assertFalse(LocationFixPolicy.shouldWaitForPreciseFix(80f, 5_000, 5_000))
  }
}
