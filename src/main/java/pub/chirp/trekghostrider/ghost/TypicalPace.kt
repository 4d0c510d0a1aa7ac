/*
 * Merges several runs' pace samples into one typical pace curve. Distance is cut into equal bins,
 * each run's arrival time at every bin boundary is interpolated from its samples, and the time
 * spent in each bin is recorded. The median time for each bin is then added to a running total,
 * which becomes the elapsed time of that bin's point.
 */
package pub.chirp.trekghostrider.ghost

/** Builds typical-pace curves from recorded runs. */
object TypicalPace {
    /** Returns an empty list for no runs; otherwise cumulative median-bin time from the start. */
    fun build(runs: List<List<PaceSample>>, binMeters: Double = 20.0): List<TypicalPacePoint> {
        require(binMeters > 0.0)
        if (runs.isEmpty()) return emptyList()
        val durationsByBin = mutableMapOf<Int, MutableList<Long>>()
        runs.forEach { run ->
            if (run.size < 2) return@forEach
            if (run.zipWithNext().any { (a, b) ->
                    b.distanceMeters < a.distanceMeters || b.elapsedMillis < a.elapsedMillis
                }) return@forEach
            // The first bin's duration is measured from the run's first sample time, even when
            // that time is not zero.
            var previous = run.first().elapsedMillis
            var index = 1
            var bin = 1
            // With binMeters 20 and a last distance of 65, the boundaries 20, 40 and 60 are filled
            // and the trailing 5 meters is dropped.
            while (bin * binMeters <= run.last().distanceMeters) {
                val distance = bin * binMeters
                // The index only moves forward, so each run is scanned once, and it stops at
                // lastIndex so that right stays in range.
                while (index < run.lastIndex && run[index].distanceMeters < distance) index++
                val left = run[index - 1]
                val right = run[index]
                val span = right.distanceMeters - left.distanceMeters
                // Two samples at the same distance would divide by zero, so the rest of this run
                // is skipped.
                if (span <= 0.0) break
                val fraction = (distance - left.distanceMeters) / span
                val arrival = (left.elapsedMillis + (right.elapsedMillis - left.elapsedMillis) * fraction).toLong()
                durationsByBin.getOrPut(bin) { mutableListOf() }.add(arrival - previous)
                previous = arrival
                bin++
            }
        }
        var elapsed = 0L
        return buildList {
            // The origin point counts every run, including runs that were skipped.
            add(TypicalPacePoint(0.0, 0, runs.size))
            durationsByBin.keys.sorted().forEach { bin ->
                val durations = durationsByBin.getValue(bin).sorted()
                // Medians accumulate: bin medians of 5000 and 6000 give points at 5000 and 11000.
                elapsed += median(durations)
                add(TypicalPacePoint(bin * binMeters, elapsed, durations.size))
            }
        }
    }
    private fun median(values: List<Long>): Long {
        val middle = values.size / 2
        // An even count averages the two middle values with integer division, so 4 and 7 give 5.
        return if (values.size % 2 == 1) values[middle] else (values[middle - 1] + values[middle]) / 2
    }
}
