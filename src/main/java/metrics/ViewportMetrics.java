/*
 * Immutable holder for five viewport measurements: a count, a ratio, a line count, a duration in
 * milliseconds and a threshold, all set once in the constructor and read through getters.
 */
package metrics;

public final class ViewportMetrics {
    private final int count;
    private final double ratio;
    private final int lines;
    private final long durationMillis;
    private final double threshold;

    /**
     * The argument order is ratio, threshold, count, duration, lines, which differs from the field
     * order.
     */
    public ViewportMetrics(double ratio, double threshold, int count, long durationMillis, int lines) {
        this.ratio = ratio;
        this.threshold = threshold;
        this.count = count;
        this.durationMillis = durationMillis;
        this.lines = lines;
    }

    public final int getCount() {
        return this.count;
    }

    public final double getThreshold() {
        return this.threshold;
    }

    public final long getDurationMillis() {
        return this.durationMillis;
    }

    public final int getLines() {
        return this.lines;
    }

    public final double getRatio() {
        return this.ratio;
    }
}
