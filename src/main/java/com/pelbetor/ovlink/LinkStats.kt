/*
 * Parses pipe-separated RX log lines that contain "frag_loss=" and keeps the latest link figures
 * as volatile properties that other threads can read. The head segment supplies the rates, loss
 * and RSSI. Each group of counters is read from the first segment that holds its marker word, and
 * values are pulled out by cached "key=number" patterns. Counters keep their old value when a key
 * is missing. After the first accepted line, each feed also records clamped per-line increments.
 * frameOkRate, isFresh, videoAlert, rssiAdvice and summary are derived from this state.
 */
package com.pelbetor.ovlink

import android.os.SystemClock

/**
 * RX ログ 1 行から状態をパースして保持。
 */
class LinkStats {
    // 抽出値（未取得は null）
    @Volatile var rxFps: Double? = null; private set
    @Volatile var txFps: Double? = null; private set
    @Volatile var rssiAvg: Int? = null; private set
    @Volatile var rssiWorst: Int? = null; private set
    @Volatile var fragLossPct: Double? = null; private set
    @Volatile var tmoMs: Int? = null; private set        // タイムアウト(ms)
    @Volatile var framesOut: Long = 0; private set
    @Volatile var framesFull: Long = 0; private set
    @Volatile var framesPart: Long = 0; private set
    @Volatile var framesLost: Long = 0; private set
    @Volatile var parityFixed: Long = 0; private set     // 累計パリティ修復フレーム数
    @Volatile var parityRx: Long = 0; private set        // 累計受信パリティ数
    @Volatile var parityLate: Long = 0; private set      // 累計 遅着パリティ数
    @Volatile var txLevel: Int? = null; private set      // 送信側のパリティレベル
    @Volatile var fragsBad: Long = 0; private set
    @Volatile var fragsLate: Long = 0; private set
    // ガード関連の累計
    @Volatile var ringOverflow: Long = 0; private set
    @Volatile var wedges: Long = 0; private set
    @Volatile var resyncs: Long = 0; private set
    // CDC 関連の累計（drop / qdrop / pad）
    @Volatile var cdcDrop: Long = 0; private set
    @Volatile var cdcQdrop: Long = 0; private set
    @Volatile var cdcPad: Long = 0; private set
    // 前回の行からの増分
    @Volatile var dFull: Long = 0; private set
    @Volatile var dPart: Long = 0; private set
    @Volatile var dLost: Long = 0; private set
    @Volatile var dFixed: Long = 0; private set          // 前回の行から新たに修復できたフレーム
    // 映像ユニットの応答なしフラグ（novid=1）
    @Volatile var noVideo: Boolean = false; private set
    @Volatile var p4Alive: Boolean = false; private set     // 最後に見た p4= 値が 1 か
    @Volatile var lastLineAt: Long = 0; private set

    /**
     * A prevFull of -1 means no line has been accepted yet, so the first feed only sets the
     * baselines and every d* value stays 0.
     */
    private var prevFull: Long = -1; private var prevPart: Long = 0; private var prevLost: Long = 0
    private var prevFixed: Long = 0

    /**
     * Only reports while lines are still arriving, so a stale novid=1 does not keep alerting.
     */
    fun videoAlert(): String? = if (isFresh && noVideo) "映像ユニット応答なし" else null
    /**
     * For example, dFull 28, dPart 1 and dLost 1 give 28/30 ≈ 0.933. The result is null when the
     * increments sum to 0, as after the first line or when the frame counters did not move.
     */
    val frameOkRate: Double?   // 増分内の 完全/全 の比率
        get() { val t = dFull + dPart + dLost; return if (t > 0) dFull.toDouble() / t else null }
    /**
     * A lastLineAt of 0 means feed never accepted a line; otherwise the last accepted line must be
     * under 3000 ms old on the elapsedRealtime clock.
     */
    val isFresh: Boolean
        get() = lastLineAt != 0L && SystemClock.elapsedRealtime() - lastLineAt < 3000

    private companion object {
        val cache = HashMap<String, Regex>()
        /**
         * The cache is shared by all instances, so lookups are synchronized on it.
         */
        fun re(key: String): Regex = synchronized(cache) {
            // The key is escaped, starts at a word boundary and is followed by "=", so "drop" does
            // not match inside "qdrop"; values may be negative or decimal.
            cache.getOrPut(key) { Regex("""\b${Regex.escape(key)}=(-?[0-9]+(?:\.[0-9]+)?)""") }
        }
        fun num(s: String, key: String): Double? =
            re(key).find(s)?.groupValues?.get(1)?.toDoubleOrNull()
        /**
         * Parses through Double, so "12.7" becomes 12 (truncated toward zero) and "-3" stays
         * negative.
         */
        fun int(s: String, key: String): Long? =
            re(key).find(s)?.groupValues?.get(1)?.toDoubleOrNull()?.toLong()

        /**
         * Needs a decimal point, so "30 fps" does not match and rxFps becomes null.
         */
        val RE_FPS = Regex("""([0-9]+\.[0-9]+)\s*fps""") // head の "NN.N fps"
        /**
         * The average may be decimal and is truncated by toInt. When "(worst N)" is absent, group
         * 2 is an empty string, so rssiWorst becomes null.
         */
        val RE_RSSI = Regex("""rssi=(-?[0-9.]+)dBm(?:\(worst\s*(-?[0-9]+)\))?""")
    }

    /** RX ログ行を取り込む。frag_loss= を含む行のみ反応。true=更新された。 */
    fun feed(line: String): Boolean {
        // Ignored lines change nothing, including lastLineAt, so freshness can lapse.
        if (!line.contains("frag_loss=")) return false
        val parts = line.split('|')
        val head = parts.getOrNull(0) ?: return false
        // Markers such as "frames " and "cdc " carry a trailing space, and only the first segment
        // containing each marker is read.
        val framesS = parts.firstOrNull { it.contains("frames ") }
        val fragsS = parts.firstOrNull { it.contains("frags ") }
        val rfS = parts.firstOrNull { it.contains("wedge=") }
        val fixS = parts.firstOrNull { it.contains("fix=") }
        val cdcS = parts.firstOrNull { it.contains("cdc ") }

        // rxFps, txFps and fragLossPct are overwritten with null when absent, unlike the counters
        // below.
        rxFps = RE_FPS.find(head)?.groupValues?.get(1)?.toDoubleOrNull()
        txFps = num(head, "txfps")
        fragLossPct = num(head, "frag_loss")
        // If no rssi= is present, both RSSI values keep their previous readings.
        RE_RSSI.find(head)?.let {
            rssiAvg = it.groupValues[1].toDoubleOrNull()?.toInt()
            rssiWorst = it.groupValues.getOrNull(2)?.toIntOrNull()
        }
        // novid=1/0 と p4=1/0（無ければ前回値のまま）
        parts.firstOrNull { it.contains("novid=") }?.let {
            // Within the novid segment, a missing novid or p4 key counts as 0, giving false.
            noVideo = (int(it, "novid") ?: 0) == 1L
            p4Alive = (int(it, "p4") ?: 0) == 1L
        }

        framesS?.let {
            framesOut = int(it, "out") ?: framesOut
            framesFull = int(it, "full") ?: framesFull
            framesPart = int(it, "part") ?: framesPart
            framesLost = int(it, "lost") ?: framesLost
        }
        fragsS?.let {
            fragsBad = int(it, "bad") ?: fragsBad
            fragsLate = int(it, "late") ?: fragsLate
        }
        rfS?.let {
            ringOverflow = int(it, "ovf") ?: ringOverflow
            wedges = int(it, "wedge") ?: wedges
            resyncs = int(it, "resync") ?: resyncs
            // tmoMs becomes null when the segment lacks tmo=, instead of keeping the old value.
            tmoMs = int(it, "tmo")?.toInt()
        }
        fixS?.let {
            txLevel = int(it, "txlvl")?.toInt() ?: txLevel
            parityFixed = int(it, "fix") ?: parityFixed
            parityRx = int(it, "par") ?: parityRx
            parityLate = int(it, "parlate") ?: parityLate
        }
        cdcS?.let {
            cdcDrop = int(it, "drop") ?: cdcDrop
            cdcQdrop = int(it, "qdrop") ?: cdcQdrop
            cdcPad = int(it, "pad") ?: cdcPad
        }
        // Clamping hides counter resets; full going from 500 to 10 gives dFull 0, not -490.
        if (prevFull >= 0) {
            dFull = (framesFull - prevFull).coerceAtLeast(0)
            dPart = (framesPart - prevPart).coerceAtLeast(0)
            dLost = (framesLost - prevLost).coerceAtLeast(0)
            dFixed = (parityFixed - prevFixed).coerceAtLeast(0)
        }
        // Baselines advance on every accepted line, so a line without a frames segment yields zero
        // increments.
        prevFull = framesFull; prevPart = framesPart; prevLost = framesLost; prevFixed = parityFixed
        lastLineAt = SystemClock.elapsedRealtime()
        return true
    }

    // RSSI 平均値の区分（未取得なら空）
    fun rssiAdvice(): String = when (rssiAvg ?: return "") {
        in -34..0 -> "近すぎ(飽和)"
        in -45..-35 -> "やや近い"
        in -70..-46 -> "良好"
        in -80..-71 -> "余裕あり"
        in -86..-81 -> "限界手前"
        else -> "限界"
    }

    /** 1 行サマリ（ログ/デバッグ用）。 */
    fun summary(): String {
        if (!isFresh) return "link: RX ログ未着"
        val r = rssiAvg?.let { "%d dBm".format(it) } ?: "-"
        val w = rssiWorst?.let { " (worst %d)".format(it) } ?: ""
        // The rate is a fraction and is scaled here (0.933 → "93.3%"), while fragLossPct is
        // already a percent and is printed as is.
        val ok = frameOkRate?.let { "%.1f%%".format(it * 100) } ?: "-"
        val loss = fragLossPct?.let { "%.2f%%".format(it) } ?: "-"
        val tx = txFps?.let { "%.1f".format(it) } ?: "-"
        val adv = rssiAdvice(); val lv = txLevel?.toString() ?: "-"
        // fix shows dFixed, the frames repaired since the previous line, not the cumulative
        // parityFixed.
        return "tx %s | rssi %s%s %s | 完全 %s | p %s | fix %d | txlvl %s".format(tx, r, w, adv, ok, loss, dFixed, lv)
    }
}
