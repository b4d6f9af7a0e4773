package org.veldevel.policy

/**
 * Folds raw cumulative byte counters into rate samples, keeping at most [window] of them.
 */
class TrafficMeter(private val window: Int = 90) {
    private val samples = ArrayDeque<TrafficSample>()
    private var since = -1L
    private var up = 0L
    private var down = 0L

    private var lastAt = 0L
    private var lastUp = 0L
    private var lastDown = 0L

    val active: Boolean get() = since >= 0

    fun reset() {
        since = -1L
        up = 0L
        down = 0L
        samples.clear()
    }

    /** Takes the counters' current totals. */
    fun record(totalUp: Long, totalDown: Long, now: Long, exitIp: String? = null): TrafficSnapshot {
        if (since < 0) {
            since = now
            lastAt = now
            lastUp = totalUp
            lastDown = totalDown
        } else {
            val ms = now - lastAt
            // Ticks under 200ms are skipped.
            if (ms >= 200) {
                // A counter that went backwards is counted from zero.
                val du = if (totalUp >= lastUp) totalUp - lastUp else totalUp
                val dd = if (totalDown >= lastDown) totalDown - lastDown else totalDown
                up += du
                down += dd
                samples.addLast(
                    TrafficSample(at = now, up = du * 1000 / ms, down = dd * 1000 / ms),
                )
                while (samples.size > window) samples.removeFirst()
                lastAt = now
                lastUp = totalUp
                lastDown = totalDown
            }
        }
        return TrafficSnapshot(since, now, up, down, samples.toList(), exitIp)
    }
}

/**
 * Smallest step on a 1-2-5 ladder (1, 2, 5, 10, 20, 50...) that is at least the peak rate,
 * floored at 1000.
 */
fun trafficChartMax(samples: List<TrafficSample>): Long {
    val peak = maxOf(1_000L, samples.maxOfOrNull { maxOf(it.up, it.down) } ?: 0L)
    var base = 1L
    while (base * 10 <= peak) base *= 10
    return listOf(1L, 2L, 5L, 10L).map { it * base }.first { it >= peak }
}
