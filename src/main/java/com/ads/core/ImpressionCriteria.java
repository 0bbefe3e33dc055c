package com.ads.core;

/**
 * This class is used for defining rules for creating impression of an ad.
 */
public class ImpressionCriteria {
    /**
     * Both defaults are always overwritten by the constructor. The percentage is compared with an
     * integer share from 0 to 100, so values above 100 never pass. A minimum time of 0 counts on
     * the first visible check.
     */
    private long minTimeMs = 1000;
    private long minVisiblePercentage = 100;

    /**
     * Argument order is percentage first, then time in milliseconds.
     */
    public ImpressionCriteria(long minVisiblePercentage, long minTimeMs) {
        this.minVisiblePercentage = minVisiblePercentage;
        this.minTimeMs = minTimeMs;
    }

    public long getMinTime() {
        return minTimeMs;
    }

    public long getMinVisibilityPercentage() {
        return minVisiblePercentage;
    }

    @Override
    public String toString() {
        return "MinTime: " + minTimeMs + ", MinVisibilityPercentage: " + minVisiblePercentage;
    }
}
