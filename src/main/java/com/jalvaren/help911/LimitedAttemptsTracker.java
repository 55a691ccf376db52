/*
 * Decides whether too many attempts fall inside a sliding time window, using the timestamps and
 * Limits an implementation supplies. recordAttempt without arguments stamps the attempt with the
 * current epoch milliseconds.
 */
package com.jalvaren.help911;

import java.time.Duration;
import java.time.ZonedDateTime;

import java.util.List;

public interface LimitedAttemptsTracker {
    default void recordAttempt() {
        recordAttempt(System.currentTimeMillis());
    }

    void recordAttempt(long attemptTime);

    List<Long> attemptTimestamps();

    Limits limits();

    /**
     * From all attempts past {@link Limits#getDuration()}, get number of attempts
     * and if it is >= {@link Limits#getMaxAttempts()} return true.
     */
    default boolean attemptsExhausted() {

        Limits limits = limits();
        int maxAttempts = limits.getMaxAttempts();

        // The cutoff drops sub-second precision. With 3 allowed attempts in 60 s and the clock at
        // 100,500 ms, the cutoff is (100 − 60) × 1000 = 40,000. Timestamps 40,000, 70,000 and
        // 99,000 count, 3 ≥ 3, so the result is true.
        long pastSeveralSecondsTimestamp = ZonedDateTime.now()
                .minusSeconds(limits.getDuration().getSeconds())
                .toEpochSecond() * 1000;

        return attemptTimestamps().stream()
                .filter(timestamp -> timestamp >= pastSeveralSecondsTimestamp)
                .count() >= maxAttempts;
    }

    class Limits {
        // maximum N attempts in duration
        private final int maxAttempts;
        private final Duration duration;

        public Limits(int maxAttempts, Duration duration) {
            this.maxAttempts = maxAttempts;
            this.duration = duration;
        }

        public int getMaxAttempts() {
            return maxAttempts;
        }

        public Duration getDuration() {
            return duration;
        }
    }


}
