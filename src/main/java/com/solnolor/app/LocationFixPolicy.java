/*
 * Static rules that decide when a location fix is stale enough to recover, how often to upload,
 * whether a fix is usable or newer, and whether a device looks stationary. Every method takes the
 * current time as an argument, so results depend only on inputs. Driver mode always uses tighter
 * limits than other users: 9 s staleness instead of 15 s, and a 3 s base upload instead of 5 s.
 */
package com.solnolor.app;

/** Pure, unit-testable policy for foreground location recovery/upload decisions. */
public final class LocationFixPolicy {
    private LocationFixPolicy() { }

    public static boolean needsRecovery(boolean driver, long measuredAtMs, long nowMs) {
        long age = nowMs - measuredAtMs;
        // Recovery is triggered by a missing timestamp, by a fix more than 30 s in the future, or
        // by age reaching the threshold. For example, a driver fix 9000 ms old needs recovery and
        // one 8999 ms old does not.
        return measuredAtMs <= 0 || age < -30_000L || age >= (driver ? 9_000L : 15_000L);
    }

    public static long uploadInterval(boolean driver, int consecutiveFailures) {
        long base = driver ? 3_000L : 5_000L;
        // Failures are clamped to 0..3, so the multiplier is 1, 2, 4 or 8 and negative counts act
        // as zero. Example: a driver with 2 failures gets 3000*4 = 12000 ms, while 3 failures
        // gives 24000, which is capped to 15000.
        long backoff = 1L << Math.min(3, Math.max(0, consecutiveFailures));
        return Math.min(15_000L, base * backoff);
    }

    /** A fixed point: clustered fixes, reported near-zero speed, and a roughly
     *  stable accuracy radius. */
    public static boolean isStationary(float spanM, float newestAccuracyM, float oldestAccuracyM,
                                float newestSpeedMps) {
        // Accuracy may worsen by any amount from oldest to newest, but may improve by less than 5
        // m. NaN accuracies fail the range comparisons.
        return Float.isFinite(spanM) && spanM >= 0f && spanM < 3f
                && newestAccuracyM >= 0f && newestAccuracyM <= 20f
                && oldestAccuracyM >= 0f && oldestAccuracyM <= 20f
                && oldestAccuracyM - newestAccuracyM < 5f
                && Float.isFinite(newestSpeedMps) && newestSpeedMps < 0.5f;
    }

    /** Slower cadence for fixed stations. */
    public static long uploadInterval(boolean driver, int consecutiveFailures, boolean stationary) {
        long interval = uploadInterval(driver, consecutiveFailures);
        // A stationary device never uploads more often than every 15 s. An interval already at the
        // 15 s cap is returned unchanged.
        return stationary ? Math.max(interval, 15_000L) : interval;
    }

    /** Schedule recovery only when the current age/staleness threshold is already crossed;
     *  otherwise wake at the crossing point instead of polling every second. */
    public static long recoveryDelay(boolean driver, long measuredAtMs, long nowMs) {
        long age = nowMs - measuredAtMs;
        if (measuredAtMs <= 0 || age < -30_000L) return 1_000L;
        long threshold = driver ? 9_000L : 15_000L;
        // Returns the time left until the needsRecovery threshold, never less than 1 s. A
        // non-driver fix 4000 ms old waits 11000 ms, and a fix up to 30 s in the future counts as
        // age 0 and waits the full threshold.
        return Math.max(1_000L, threshold - Math.max(0L, age));
    }

    public static boolean isRecentPublication(long publishedAtMs, long nowMs) {
        // Accepts a publication time within 30 s either side of now, where zero or a negative
        // value means none.
        return publishedAtMs > 0 && (nowMs - publishedAtMs) >= -30_000L
            && (nowMs - publishedAtMs) <= 30_000L;
    }

    public static boolean isUsable(double lat, double lng, float accuracyM, long measuredAtMs, long nowMs) {
        long age = nowMs - measuredAtMs;
        // NaN coordinates or accuracy fail every check, and the timestamp may sit up to 30 s on
        // either side of now.
        return Double.isFinite(lat) && Double.isFinite(lng)
            && lat >= -90d && lat <= 90d
            && lng >= -180d && lng <= 180d
            && Float.isFinite(accuracyM) && accuracyM >= 0f && accuracyM <= 100f
            && age >= -30_000L && age <= 30_000L;
    }

    /** Only strictly newer usable readings replace the latest accepted fix. */
    public static boolean isNewerUsable(double lat, double lng, float accuracyM, long measuredAtMs,
                                 long nowMs, long latestAcceptedMeasuredAtMs) {
        // Equal timestamps are rejected, so a repeated reading never replaces the accepted fix.
        return measuredAtMs > latestAcceptedMeasuredAtMs
            && isUsable(lat, lng, accuracyM, measuredAtMs, nowMs);
    }

    /** While only a coarse estimate is available, keep waiting for a more precise fix
     *  until the deadline passes. */
    public static boolean shouldWaitForPreciseFix(float accuracyM, long elapsedNowMs,
                                           long elapsedDeadlineMs) {
        // An accuracy of exactly 35 m counts as precise. Once elapsedNowMs reaches the deadline,
        // the coarse fix is no longer waited on.
        return accuracyM > 35f && elapsedNowMs < elapsedDeadlineMs;
    }
}
