package com.valrazo.keyboard.engine

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln

/**
 * Glide typing: turns a swipe across the letter keys into words, best first.
 * The engine names the candidates (start and end keys near the swipe's ends);
 * each is scored by how closely the swipe passes its letters' key centres in
 * order and how its ideal path length compares with the swipe's.
 */
class GlideDecoder(private val engine: SuggestionEngine) {

    /** A finished swipe: [n] points, letter -> key centre, and the mean key width. */
    class Path(
        val xs: FloatArray,
        val ys: FloatArray,
        val n: Int,
        val centers: Map<Char, FloatArray>,
        val keyWidth: Float,
    )

    fun decode(path: Path, prev: String?, max: Int = 5): List<String> {
        if (path.n < 2 || path.centers.isEmpty()) return emptyList()
        val (xs, ys) = resample(path, 48)
        val kw = path.keyWidth
        val firsts = near(path, xs.first(), ys.first())
        val lasts = near(path, xs.last(), ys.last())
        var swipeLen = 0f
        for (i in 1 until xs.size) swipeLen += hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        val scored = ArrayList<Pair<String, Double>>()
        for ((w, s) in engine.glideCandidates(firsts, lasts, prev)) {
            // Doubled letters are one spot on the keyboard ("hello" walks h-e-l-o).
            val letters = w.filterIndexed { i, c -> i == 0 || c != w[i - 1] }
            if (letters.any { it !in path.centers }) continue
            val centers = letters.map { path.centers.getValue(it) }
            var ideal = 0f
            for (i in 1 until centers.size) ideal += hypot(centers[i][0] - centers[i - 1][0], centers[i][1] - centers[i - 1][1])
            val err = align(xs, ys, centers) / kw + abs(ideal - swipeLen) / (kw * 3f)
            scored.add(w to ln(s.coerceAtLeast(1).toDouble()) - 6.0 * err)
        }
        return scored.sortedByDescending { it.second }.take(max).map { it.first }
    }

    /** Letters whose keys lie within a key width of (x, y), the nearest always included. */
    private fun near(path: Path, x: Float, y: Float): String {
        val d = path.centers.mapValues { hypot(it.value[0] - x, it.value[1] - y) }
        val nearest = d.minByOrNull { it.value }!!.key
        return d.filter { it.value <= path.keyWidth || it.key == nearest }.keys.joinToString("")
    }

    /** Mean distance from each letter to the swipe, letters matched to points in order;
     *  the first letter sits at the first point and the last at the last. */
    private fun align(xs: FloatArray, ys: FloatArray, centers: List<FloatArray>): Float {
        val m = xs.size
        fun dist(c: FloatArray, j: Int) = hypot(c[0] - xs[j], c[1] - ys[j])
        var cost = FloatArray(m) { if (it == 0) dist(centers[0], 0) else Float.MAX_VALUE }
        for (i in 1 until centers.size) {
            val next = FloatArray(m)
            var best = Float.MAX_VALUE
            for (j in 0 until m) {
                best = minOf(best, cost[j])
                next[j] = if (best == Float.MAX_VALUE) best else best + dist(centers[i], j)
            }
            cost = next
        }
        return cost[m - 1] / centers.size
    }

    /** [count] points evenly spaced along the swipe. */
    private fun resample(path: Path, count: Int): Pair<FloatArray, FloatArray> {
        val seg = FloatArray(path.n)
        for (i in 1 until path.n) seg[i] = seg[i - 1] + hypot(path.xs[i] - path.xs[i - 1], path.ys[i] - path.ys[i - 1])
        val total = seg[path.n - 1]
        val xs = FloatArray(count); val ys = FloatArray(count)
        var k = 1
        for (j in 0 until count) {
            val at = total * j / (count - 1)
            while (k < path.n - 1 && seg[k] < at) k++
            val span = seg[k] - seg[k - 1]
            val f = if (span > 0f) ((at - seg[k - 1]) / span).coerceIn(0f, 1f) else 1f
            xs[j] = path.xs[k - 1] + (path.xs[k] - path.xs[k - 1]) * f
            ys[j] = path.ys[k - 1] + (path.ys[k] - path.ys[k - 1]) * f
        }
        return xs to ys
    }
}
