package com.pelbetor.ovlink

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Low-latency H.264 (Annex-B) decoder on top of an asynchronous [MediaCodec].
 *
 *  - The codec is created lazily on the first keyframe (SPS/PPS are passed as csd-0/csd-1 when
 *    present) and recreated after surface changes, codec errors and stalls.
 *  - Codec callbacks and surface/release handling run on the dedicated [codecThread]; all codec
 *    state is guarded by [lock].
 *  - Input buffers are timestamped with [SystemClock.elapsedRealtimeNanos]/1000 (or the caller's
 *    arrival time), so output callbacks can measure arrival-to-render latency.
 *  - When no input buffer is free, frames wait in a small pending queue; when it is full the
 *    oldest frame is dropped.
 *  - Hardware decoders are preferred over the Google software ones.
 */
class H264Decoder(
    private val onStatus: (String) -> Unit,
    /** Called with the crop-aware displayed size whenever the decoder's output format changes. */
    private val onVideoSize: (Int, Int) -> Unit,
) {
    companion object {
        private const val TAG = "H264Decoder"
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC

        private const val HINT_WIDTH = 800
        private const val HINT_HEIGHT = 640
        /** Requested decoder operating rate (fps), passed as KEY_OPERATING_RATE. */
        private const val TARGET_FPS = 60

        /** Small bound: enough to absorb a short burst, small enough to keep queue time short. */
        private const val MAX_PENDING = 3

        private const val STALL_TIMEOUT_MS = 2000L
        private const val MIN_RESET_INTERVAL_MS = 500L

        /** How many keyframes without SPS/PPS we tolerate before configuring without csd. */
        private const val PARAM_SET_GIVEUP_KEYFRAMES = 30

        const val NAL_SPS = 7
        const val NAL_PPS = 8

        /** Returns the first NAL unit of type [wantType] in the Annex-B buffer `[0,len)`,
         *  including its start code, or null if there is none. */
        internal fun findNalStatic(buf: ByteArray, len: Int, wantType: Int): ByteArray? {
            var p = 0
            var curStart = -1
            var curType = -1
            // Stops while fewer than 3 bytes remain, so a buffer shorter than 3 bytes yields null.
            while (p + 2 < len) {
                if (buf[p].toInt() == 0 && buf[p + 1].toInt() == 0 && buf[p + 2].toInt() == 1) {
                    // Annex-B start code at [scStart, p+2]; the NAL header byte is at p+3.
                    val scStart = if (p > 0 && buf[p - 1].toInt() == 0) p - 1 else p
                    val nalStart = p + 3
                    // Emitting the previous NAL at the next start code means its bytes end before
                    // any leading zero of that start code, so a 4-byte start code is never
                    // included in the returned unit.
                    if (curStart >= 0 && curType == wantType) return buf.copyOfRange(curStart, scStart)
                    curStart = scStart
                    // The low 5 bits of the header byte are nal_unit_type; 0x67 & 0x1F = 7 (SPS),
                    // 0x68 & 0x1F = 8 (PPS). A start code at the very end of the buffer gets type
                    // -1 and never matches.
                    curType = if (nalStart < len) buf[nalStart].toInt() and 0x1F else -1
                    // Skips the header byte too, so the scan resumes just after it.
                    p = nalStart + 1
                    continue
                }
                p++
            }
            // The last NAL has no following start code, so it runs to len.
            if (curStart >= 0 && curType == wantType) return buf.copyOfRange(curStart, len)
            return null
        }
    }

    private val lock = Any()

    private var codec: MediaCodec? = null

    private var released = false

    /** Dedicated thread for codec callbacks, surface changes and release. */
    private val codecThread = HandlerThread("ovlink-codec").apply { start() }
    private val codecHandler = Handler(codecThread.looper)

    private var surface: Surface? = null

    /** Set when decoder must skip P-frames until a fresh IDR is queued. */
    private var waitingForKey = true

    /** Input buffer indices handed to us by the codec and not yet filled. */
    private val freeInputs = ArrayDeque<Int>()

    /** Frames waiting for a free input buffer (bounded; oldest dropped when full). */
    private class PendingFrame(val buf: ByteArray, val len: Int, val ptsUs: Long)
    private val pending = ArrayDeque<PendingFrame>()

    /** Small free-list of frame buffers reused by pending frames. Touched only under [lock]. */
    private val bufferPool = ArrayDeque<ByteArray>()


    // ── Diagnostics (read by VideoPlayer for logging / on-screen overlay) ──────────────────────
    @Volatile var framesIn = 0L; private set
    @Volatile var framesQueued = 0L; private set
    @Volatile var framesRendered = 0L; private set
    @Volatile var framesDroppedNoKey = 0L; private set
    @Volatile var framesDroppedBackpressure = 0L; private set
    @Volatile var resets = 0L; private set
    @Volatile var renderUsMax = 0L; private set
    @Volatile var renderUsSum = 0L; private set
    @Volatile var renderCount = 0L; private set
    private var lastProgressMs = 0L
    private var lastQueuedMs = 0L
    private var lastResetMs = 0L
    private var lastRenderUs = 0L
    private var keyframesWithoutParamSets = 0

    /** Max inter-release gap (us) observed since the last [resetGapStats]. */
    @Volatile var renderGapMax = 0L

    /** Number of inter-release gaps greater than [gapThresholdUs]. */
    @Volatile var renderGapBig = 0L

    /** Gap (us) above which an inter-release gap counts toward [renderGapBig]. */
    @Volatile var gapThresholdUs: Long = 33_000L

    /** Inter-release-gap distribution. Buckets:
     *   b0 <8ms | b1 8-12 | b2 12-20 | b3 20-28 | b4 28-40 | b5 >=40ms. */
    val gapHist = IntArray(6)
    private val gapBucketUs = longArrayOf(8_000, 12_000, 20_000, 28_000, 40_000)
    fun gapHistText(): String = gapHist.joinToString("/")
    fun resetGapStats() { renderGapMax = 0; renderGapBig = 0; gapHist.fill(0) }

    val stateText: String
        get() = synchronized(lock) {
            when {
                released -> "released"
                surface == null -> "no surface"
                codec == null -> "waiting SPS/PPS"
                waitingForKey -> "waiting IDR"
                else -> "decoding"
            }
        }

    /** Bind/unbind the output surface. A change tears down the current codec on [codecThread];
     *  the next keyframe recreates it on the new surface. */
    fun setSurface(s: Surface?) {
        var changed = false
        // setSurface blocks for at most 1 s; the change happens on codecThread, in order with
        // queued callbacks and posted releases.
        runOnCodecThreadBlocking {
            synchronized(lock) {
                // Checks after a release are done under the lock, so a later setSurface has no
                // effect.
                if (released) return@synchronized
                if (surface === s) return@synchronized
                // Teardown happens before the new surface is stored, so no codec stays bound to
                // the old one.
                teardownLocked() // releases any decoder bound to the old surface
                surface = s
                // Must wait for next IDR: a fresh Surface has no reference frames.
                waitingForKey = true
                // The give-up count restarts for each surface.
                keyframesWithoutParamSets = 0
                changed = true
            }
        }
        if (changed) onStatus(if (s != null) "surface ready" else "surface gone")
    }

    /** Submit one Annex-B access unit.
     *
     *  [buf] may be reused by the caller after [submit] returns: every path that retains the
     *  bytes copies them. [arrivalUs], if positive, is used as the PTS; otherwise the current
     *  time is taken. */
    fun submit(buf: ByteArray, len: Int, keyframe: Boolean, arrivalUs: Long = 0L) {
        // Counted before any checks, so it includes frames later dropped.
        framesIn++
        val ptsUs = if (arrivalUs > 0) arrivalUs else ptsUs()
        synchronized(lock) {
            if (released) return@synchronized
            if (surface == null) return@synchronized
            if (codec == null) {
                if (!keyframe) return@synchronized
                // The codec is created only from a keyframe; earlier P-frames are discarded
                // without being counted.
                if (!configureLocked(buf, len)) return@synchronized
            }
            if (waitingForKey) {
                if (!keyframe) { framesDroppedNoKey++; return@synchronized }
                waitingForKey = false
            }
            // Pending frames are drained only in onInputBufferAvailable; a free index here means
            // pending is empty, so ordering is kept.
            val idx = freeInputs.pollFirst()
            if (idx != null) {
                queueLocked(idx, buf, len, ptsUs)
            } else {
                // No free input buffer: hold the frame; when the queue is full drop the oldest.
                if (pending.size >= MAX_PENDING) {
                    // Dropping the oldest keeps the newest frames, which favors low latency over
                    // completeness.
                    pending.pollFirst()?.let { recycleLocked(it) }
                    framesDroppedBackpressure++
                }
                // The caller may reuse buf after return, so the frame is copied.
                pending.addLast(acquireLocked(buf, len, ptsUs))
            }
        }
    }

    /** Watchdog. Safe to call from any thread. */
    fun tick() {
        synchronized(lock) {
            if (released) return
            if (codec == null) return
            if (waitingForKey) return
            val now = SystemClock.elapsedRealtime()
            // Nothing queued yet since the codec was created.
            if (lastQueuedMs == 0L) return

            // Only a missing output while input is still arriving counts as a stall.
            if (now - lastQueuedMs > STALL_TIMEOUT_MS) {
                return
            }
            // lastProgressMs is set at codec creation and on every rendered frame, so a codec that
            // never renders is also caught here.
            if (now - lastProgressMs > STALL_TIMEOUT_MS) {
                requestResetLocked("stalled (no output for ${STALL_TIMEOUT_MS}ms)")
            }
        }
    }

    fun release() {
        runOnCodecThreadBlocking {
            synchronized(lock) {
                if (released) return@synchronized
                released = true
                teardownLocked()
                surface = null
            }
        }
        // quitSafely lets already-posted codec releases run before the thread exits.
        codecThread.quitSafely()
    }

    // ── internals ──────────────────────────────────────────────────────────

    private fun configureLocked(buf: ByteArray, len: Int): Boolean {
        val s = surface ?: return false
        // SPS/PPS go into csd-0/csd-1. Without them, wait for later keyframes; after
        // PARAM_SET_GIVEUP_KEYFRAMES configure without csd and rely on in-band parameter sets.
        val sps = findNal(buf, len, NAL_SPS)
        val pps = findNal(buf, len, NAL_PPS)
        if (sps == null || pps == null) {
            keyframesWithoutParamSets++
            if (keyframesWithoutParamSets < PARAM_SET_GIVEUP_KEYFRAMES) {
                // Only the first keyframe without parameter sets is reported, to avoid repeating
                // the status message.
                if (keyframesWithoutParamSets == 1) {
                    Log.w(TAG, "IDR without parameter sets; encoder must repeat SPS/PPS per IDR")
                    onStatus("keyframe に SPS/PPS が無い — P4 エンコーダ設定を確認")
                }
                return false // wait for next IDR that may carry SPS/PPS
            }
            Log.w(TAG, "giving up on csd after $keyframesWithoutParamSets keyframes; " +
                       "configuring without codec-specific data")
        }

        // First attempt includes vendor low-latency keys; retry without them.
        val c = tryCreate(s, sps, pps, useVendorHints = true)
            ?: tryCreate(s, sps, pps, useVendorHints = false) ?: return false

        codec = c
        // Indices and pending frames from a previous codec are not valid for the new one.
        freeInputs.clear()
        pending.clear()
        // Zero tells tick that nothing has been queued yet, so no stall check runs until the first
        // input.
        lastQueuedMs = 0
        lastProgressMs = SystemClock.elapsedRealtime()
        keyframesWithoutParamSets = 0
        val csdNote = if (sps != null && pps != null) "csd+inband" else "inband only"
        Log.i(TAG, "decoder started: ${c.name} ($csdNote, sps=${sps?.size ?: 0}B pps=${pps?.size ?: 0}B)")
        onStatus("decoder: ${c.name} [$csdNote]")
        return true
    }

    private fun tryCreate(s: Surface, sps: ByteArray?, pps: ByteArray?, useVendorHints: Boolean): MediaCodec? {
        val format = MediaFormat.createVideoFormat(MIME, HINT_WIDTH, HINT_HEIGHT).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, OvlinkProto.MAX_FRAME_SIZE)
            if (sps != null && pps != null) {
                setByteBuffer("csd-0", ByteBuffer.wrap(sps))
                setByteBuffer("csd-1", ByteBuffer.wrap(pps))
            }
            // KEY_LOW_LATENCY exists from API 30 on.
            if (Build.VERSION.SDK_INT >= 30) {
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            // Priority 0 requests real-time decoding.
            setInteger(MediaFormat.KEY_PRIORITY, 0)
            setInteger(MediaFormat.KEY_OPERATING_RATE, TARGET_FPS)
            
            if (useVendorHints) {
                setInteger("vendor.qti-ext-dec-low-latency.enable", 1)
                setInteger("vendor.low-latency.enable", 1)
            }
        }
        var c: MediaCodec? = null
        return try {
            val name = selectDecoderName()
            // With no AVC decoder in the list, creation falls back to the platform's default
            // choice.
            c = if (name != null) MediaCodec.createByCodecName(name) else MediaCodec.createDecoderByType(MIME)
            // Callbacks are delivered on codecHandler.
            c.setCallback(callback, codecHandler)
            c.configure(format, s, null, 0)
            c.start()
            c
        } catch (e: Exception) {
            Log.e(TAG, "configure failed (vendorKeys=$useVendorHints)", e)
            if (!useVendorHints) onStatus("decoder configure failed: ${e.message}")
            // A codec created but not configured is released so it does not leak.
            runCatching { c?.release() }
            null
        }
    }

    /** Pick a hardware AVC decoder, falling back to the first software one. */
    private fun selectDecoderName(): String? {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        var fallback: String? = null
        for (info in list.codecInfos) {
            if (info.isEncoder) continue
            val match = info.supportedTypes.any { it.equals(MIME, ignoreCase = true) }
            if (!match) continue
            // API 29+ via isHardwareAccelerated; pre-29 fall back to OMX.google.* / c2.android.* heuristic.
            val isHw = if (Build.VERSION.SDK_INT >= 29) {
                info.isHardwareAccelerated
            } else {
                !info.name.startsWith("OMX.google.", ignoreCase = true) &&
                    !info.name.startsWith("c2.android.", ignoreCase = true)
            }
            if (isHw) return info.name
            // The first software decoder is kept only as a fallback; any later hardware decoder
            // wins.
            if (fallback == null) fallback = info.name
        }
        if (fallback != null) Log.w(TAG, "no HW AVC decoder; falling back to $fallback")
        return fallback
    }

    private fun queueLocked(index: Int, src: ByteArray, len: Int, ptsUs: Long) {
        val c = codec ?: return
        try {
            val ib = c.getInputBuffer(index)
            if (ib == null) {
                // A null buffer puts the index back in the free list instead of losing it.
                freeInputs.addLast(index)
                return
            }
            if (ib.capacity() < len) {
                // Oversize frame: return the buffer empty and count the frame as dropped.
                Log.w(TAG, "input buffer too small: cap=${ib.capacity()} need=$len")
                // The index is handed back with size 0, since an index once given out must be
                // returned to the codec to be reused.
                c.queueInputBuffer(index, 0, 0, ptsUs, 0)
                framesDroppedBackpressure++
                return
            }
            ib.clear()
            ib.put(src, 0, len)
            c.queueInputBuffer(index, 0, len, ptsUs, 0)
            framesQueued++
            lastQueuedMs = SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            Log.w(TAG, "queueInputBuffer failed", e)
            requestResetLocked("queueInputBuffer: ${e.message}")
        }
    }

    private fun ptsUs(): Long = SystemClock.elapsedRealtimeNanos() / 1000L

    /** Copies a frame into a pooled buffer (or a new one if none fits) for the pending queue. */
    private fun acquireLocked(src: ByteArray, len: Int, ptsUs: Long): PendingFrame {
        var b = bufferPool.pollFirst()
        // Pooled buffers smaller than the frame are discarded and a new one is allocated, at least
        // 16 KiB, so small frames reuse one size.
        if (b == null || b.size < len) b = ByteArray(maxOf(len, 16 * 1024))
        System.arraycopy(src, 0, b, 0, len)
        return PendingFrame(b, len, ptsUs)
    }

    private fun recycleLocked(p: PendingFrame) {
        // The pool holds at most 4 buffers; extra buffers are left to the garbage collector.
        if (bufferPool.size < 4) bufferPool.addLast(p.buf)
    }

    private fun requestResetLocked(reason: String) {
        val now = SystemClock.elapsedRealtime()
        // Rate limit: a second request within 500 ms is ignored entirely, leaving the current
        // codec in place.
        if (now - lastResetMs < MIN_RESET_INTERVAL_MS) return
        lastResetMs = now
        resets++

        val dying = codec
        // The codec field is cleared under the lock before the old codec is stopped, so its late
        // callbacks fail the `c !== codec` check and are ignored.
        codec = null
        waitingForKey = true
        freeInputs.clear()
        pending.clear()

        Log.w(TAG, "resetting decoder: $reason")
        onStatus("decoder reset: $reason")

        // Stop and release the old codec asynchronously on codecHandler.
        codecHandler.post {
            runCatching { dying?.stop() }
            runCatching { dying?.release() }
        }
    }

    private fun teardownLocked() {
        val c = codec ?: return
        codec = null
        freeInputs.clear()
        pending.clear()
        runCatching { c.stop() }
        runCatching { c.release() }
    }

    private val callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(c: MediaCodec, index: Int) {
            synchronized(lock) {
                // Callbacks from a codec that was reset or torn down are dropped; its buffer
                // indices belong to that codec only.
                if (c !== codec) return
                val pf = pending.pollFirst()
                if (pf != null) {
                    // The oldest pending frame goes first, so frames enter the codec in arrival
                    // order.
                    queueLocked(index, pf.buf, pf.len, pf.ptsUs)
                    // Recycled after queueLocked, which has already copied the bytes into the
                    // codec's input buffer.
                    recycleLocked(pf)
                } else {
                    freeInputs.addLast(index)
                }
            }
        }

        override fun onOutputBufferAvailable(c: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            synchronized(lock) {
                if (c !== codec) return
                // Codec-config and empty outputs are released without rendering and do not count
                // as progress.
                val shouldRender = info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                try {
                    c.releaseOutputBuffer(index, shouldRender)
                } catch (e: Exception) {
                    Log.w(TAG, "releaseOutputBuffer failed", e)
                    requestResetLocked("releaseOutputBuffer: ${e.message}")
                    return
                }
                if (shouldRender) {
                    framesRendered++
                    lastProgressMs = SystemClock.elapsedRealtime()
                    // Inter-release gap histogram (diag, micros).
                    val nowUs = SystemClock.elapsedRealtimeNanos() / 1000L
                    // The first render after construction has no previous frame to measure a gap
                    // against.
                    if (lastRenderUs > 0) {
                        val gap = nowUs - lastRenderUs
                        if (gap > renderGapMax) renderGapMax = gap
                        if (gap > gapThresholdUs) renderGapBig++
                        // Bucket the gap: 0=<8ms, 1=8-12, 2=12-20, 3=20-28, 4=28-40, 5=>=40ms.
                        var b = gapBucketUs.size
                        // The first bucket bound above the gap wins; e.g. a 15 000 us gap lands in
                        // b2, and 40 000 us or more in b5.
                        for (k in gapBucketUs.indices) if (gap < gapBucketUs[k]) { b = k; break }
                        gapHist[b]++
                    }
                    lastRenderUs = nowUs
                    // The PTS is the arrival time in elapsedRealtime microseconds, so this is
                    // arrival-to-render latency. Values outside 0..1 s are left out so a foreign
                    // PTS does not skew the averages.
                    val lat = SystemClock.elapsedRealtimeNanos() / 1000L - info.presentationTimeUs
                    if (lat in 0L..1_000_000L) {
                        renderUsSum += lat
                        renderCount++
                        if (lat > renderUsMax) renderUsMax = lat
                    }
                }
            }
        }

        override fun onOutputFormatChanged(c: MediaCodec, format: MediaFormat) {
            synchronized(lock) {
                // The lock is released before the callbacks run, so onStatus and onVideoSize are
                // never called while holding it.
                if (c !== codec) return
            }
            // Prefer the crop rectangle (the real displayed area) over the nominal coded WxH:
            //   displayW = crop-right - crop-left + 1, displayH = crop-bottom - crop-top + 1
            // Keys missing from the format read as null; without width/height the update is skipped.
            val w = format.getIntegerOrNull(MediaFormat.KEY_WIDTH) ?: return
            val h = format.getIntegerOrNull(MediaFormat.KEY_HEIGHT) ?: return
            val cl = format.getIntegerOrNull("crop-left")
            val cr = format.getIntegerOrNull("crop-right")
            val ct = format.getIntegerOrNull("crop-top")
            val cb = format.getIntegerOrNull("crop-bottom")
            var displayW = w
            var displayH = h
            // The crop rectangle is inclusive, e.g. crop-right 799 and crop-left 0 give width 800.
            if (cl != null && cr != null && cr >= cl) displayW = cr - cl + 1
            if (ct != null && cb != null && cb >= ct) displayH = cb - ct + 1
            Log.i(TAG, "output format changed: ${displayW}x${displayH} ($format)")
            onStatus("video ${displayW}x${displayH}")
            onVideoSize(displayW, displayH)
        }

        override fun onError(c: MediaCodec, e: MediaCodec.CodecException) {
            Log.e(TAG, "codec error transient=${e.isTransient} recoverable=${e.isRecoverable}", e)
            // Transient errors are only logged; the same codec keeps running.
            if (e.isTransient) return
            synchronized(lock) {
                if (c !== codec) return
                requestResetLocked("codec error: ${e.diagnosticInfo}")
            }
        }
    }

    /** Run [block] on the codec thread and wait (up to 1 s) for it to finish. Runs it directly
     *  when already on the codec thread. */
    private fun runOnCodecThreadBlocking(block: () -> Unit) {
        if (codecThread.looper.isCurrentThread) {
            block()
            return
        }
        val done = CountDownLatch(1)
        // post fails once the looper has quit, for example after release; then the block is
        // skipped.
        if (!codecHandler.post { try { block() } finally { done.countDown() } }) return
        // Bounded wait so a wedged codec cannot block the caller indefinitely.
        done.await(1, TimeUnit.SECONDS)
    }

    private fun findNal(buf: ByteArray, len: Int, wantType: Int): ByteArray? =
        findNalStatic(buf, len, wantType)
}

/** [MediaFormat.getInteger] throws when the key is absent; this returns null instead. */
internal fun MediaFormat.getIntegerOrNull(key: String): Int? =
    if (containsKey(key)) getInteger(key) else null
