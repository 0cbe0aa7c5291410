/*
 * Muxes received H.264 Annex-B access units into an MP4 MediaStore entry without decoding them.
 * offer() copies each AU into a pooled Slot taken from free and passes it through queue to a
 * worker thread, which writes it with MediaMuxer and returns the slot to free. At most QUEUE_SLOTS
 * AUs are in flight, and overflow is counted in dropped instead of blocking. The muxer track is
 * added only when the first keyframe carrying both SPS and PPS arrives. start() must come before
 * offer() has any effect; stop() joins the worker, finalizes the file, and deletes the entry if no
 * frame was written.
 */
package com.pelbetor.ovlink

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log

import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 録画器 ─ 受信AU(h.264 annex-b AU)を、デコードせずにMP4に mux する。
 *
 * メインループから offer(バッファ付きキュー→専用スレッドでMuxer書き込み)。
 * 保存先 MediaStore.Video / Movies/OVLink。
 */
class Recorder(private val context: Context) {

    /**
     * Each slot's buffer is allocated once and reused; only the first len bytes are valid.
     */
    private class Slot {
        val buf = ByteArray(SLOT_BYTES)
        var len = 0; var key = false; var index = 0L
    }

    /**
     * Both queues have the same capacity, and every slot is at any moment in free, in queue, or
     * held by offer or the worker.
     */
    private val free = ArrayBlockingQueue<Slot>(QUEUE_SLOTS)
    private val queue = ArrayBlockingQueue<Slot>(QUEUE_SLOTS)
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null

    // --- worker 専有状態 (start/stop は呼び出し側が直列に呼ぶ前提) ---
    private var muxer: MediaMuxer? = null
    private var pfd: ParcelFileDescriptor? = null
    private var uri: Uri? = null
    private var track = -1
    private var started = false
    private var frameIndex = 0L
    /**
     * Used both for presentation timestamps and for seconds; start() forces it to be positive.
     */
    private var fps = 60

    @Volatile var framesWritten = 0; private set
    @Volatile var bytesWritten = 0L; private set
    @Volatile var dropped = 0; private set
    @Volatile var fileName: String? = null; private set
    @Volatile var lastError: String? = null; private set
    val isRecording: Boolean get() = running.get()
    /**
     * Whole seconds from the frame count, e.g. 150 frames at 60 fps gives 2.
     */
    val seconds: Int get() = if (fps > 0) framesWritten / fps else 0

    fun start(width: Int, height: Int, fps: Int): Boolean {
        if (running.get()) return false
        stop() // 書き込み失敗で止まった前回の録画があれば、先に確定して閉じる
        // Without a size from the stream, the muxer format could not be built, so recording is
        // refused.
        if (width <= 0 || height <= 0) { lastError = "解像度が未確定(映像が出てから押してください)"; return false }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val name = "OVLink_$stamp.mp4"
        try {
            val cv = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // On API 29 and later, IS_PENDING 1 keeps the entry hidden until cleanup sets it
                // back to 0.
                if (Build.VERSION.SDK_INT >= 29) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/OVLink")
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
            }
            val u = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                ?: run { lastError = "保存先を作れませんでした"; return false }
            // Stored before the open, so cleanup can delete the entry even if the open throws.
            uri = u
            val p = context.contentResolver.openFileDescriptor(u, "rw")
                ?: run {
                    cleanup(true)
                    lastError = "保存先を開けませんでした"; return false
                }
            pfd = p
            muxer = newMuxer(p.fileDescriptor)
            this.fps = if (fps > 0) fps else 60
            frameIndex = 0; framesWritten = 0; bytesWritten = 0; dropped = 0
            started = false; track = -1
            fileName = name; lastError = null
            // Leftover slots are cleared and the pool is refilled with QUEUE_SLOTS fresh slots, so
            // free starts full and queue starts empty.
            free.clear(); queue.clear()
            repeat(QUEUE_SLOTS) { free.offer(Slot()) }
            running.set(true)
            // Runs below normal priority so writing does not compete with the receive path.
            worker = Thread({ loop(width, height) }, "ovlink-rec").apply { priority = Thread.NORM_PRIORITY - 1; start() }
            Log.i(TAG, "recording start: $name ${width}x$height @${this.fps}")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "start failed", e)
            lastError = e.message ?: "開始に失敗"
            cleanup(true)
            return false
        }
    }

    private fun newMuxer(fd: FileDescriptor): MediaMuxer =
        MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

    /** 停止と mux 確定。フレームが0枚なら不完全ファイルは破棄。 */
    fun stop() {
        // A failed write has already cleared running but left the worker set; that recording is
        // still finalized here.
        if (!running.getAndSet(false) && worker == null) return
        // The interrupt wakes a worker blocked in queue.take(); the join waits at most 2 seconds
        // before cleanup closes the muxer.
        worker?.let { it.interrupt(); runCatching { it.join(2000) } }
        worker = null
        // For example, a recording stopped before any keyframe with SPS and PPS has written 0
        // frames, so its entry is deleted.
        cleanup(discard = framesWritten == 0)
        Log.i(TAG, "recording stop: frames=$framesWritten bytes=$bytesWritten dropped=$dropped")
    }

    fun offer(buf: ByteArray, len: Int, keyframe: Boolean) {
        if (!running.get()) return
        // An AU larger than SLOT_BYTES cannot fit a slot and is counted as dropped.
        if (len > SLOT_BYTES) { dropped++; return }
        val slot = free.poll() ?: run { dropped++; return }
        // The AU is copied, so the caller may overwrite buf as soon as offer returns.
        System.arraycopy(buf, 0, slot.buf, 0, len)
        slot.len = len; slot.key = keyframe
        // If queue is full, the slot goes back to free so the pool does not shrink.
        if (!queue.offer(slot)) { dropped++; free.offer(slot) }
    }

    private fun loop(width: Int, height: Int) {
        val info = MediaCodec.BufferInfo()
        while (running.get()) {
            // An interrupt from stop() ends the blocking wait and leaves the loop.
            val slot = try { queue.take() } catch (_: InterruptedException) { break }
            try {
                writeOne(slot, width, height, info)
            } catch (e: Exception) {
                Log.w(TAG, "write failed", e)
                lastError = e.message ?: "書き込みに失敗"
                // A failed write stops the recording; the drain loop below then still attempts the
                // queued slots, and stop() later finalizes the file.
                running.set(false)
            } finally {
                // The slot is returned whether or not the write succeeded.
                free.offer(slot)
            }
        }
        // Slots left in queue after the stop request are written out; errors here are ignored, and
        // each slot still goes back to free.
        while (true) { // 停止要求後も queue に残ったぶんだけ書き切る
            val slot = queue.poll() ?: break
            runCatching { writeOne(slot, width, height, info) }
            free.offer(slot)
        }
    }

    private fun writeOne(slot: Slot, width: Int, height: Int, info: MediaCodec.BufferInfo) {
        val m = muxer ?: return
        if (!started) {
            // Delta AUs that arrive before the first keyframe are skipped and do not count in
            // framesWritten.
            if (!slot.key) return // 先頭IDRが来るまで待つ(mux開始前の差分AUは捨てる)
            // The SPS and PPS become csd-0 and csd-1; a keyframe missing either one is skipped,
            // and the next keyframe is tried.
            val sps = H264Decoder.findNalStatic(slot.buf, slot.len, H264Decoder.NAL_SPS)
            val pps = H264Decoder.findNalStatic(slot.buf, slot.len, H264Decoder.NAL_PPS)
            if (sps == null || pps == null) return
            val fmt = MediaFormat.createVideoFormat(MIME, width, height).apply {
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setByteBuffer("csd-0", ByteBuffer.wrap(sps))
                setByteBuffer("csd-1", ByteBuffer.wrap(pps))
            }
            track = m.addTrack(fmt)
            m.start()
            started = true
            frameIndex = 0
            Log.i(TAG, "muxer started: ${width}x$height @$fps sps=${sps.size}B pps=${pps.size}B")
        }
        info.offset = 0
        info.size = slot.len
        // Frame 90 at 60 fps gets 90 × 1,000,000 / 60 = 1,500,000 µs; arrival time is ignored, so
        // dropped AUs pull later frames earlier.
        info.presentationTimeUs = frameIndex * 1_000_000L / fps // フレーム番号から均等間隔で付ける
        info.flags = if (slot.key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        m.writeSampleData(track, ByteBuffer.wrap(slot.buf, 0, slot.len), info)
        frameIndex++
        framesWritten++
        bytesWritten += slot.len
    }

    private fun cleanup(discard: Boolean) {
        // MediaMuxer.stop is called only once the muxer has started, since stopping an unstarted
        // muxer throws.
        runCatching { if (started) muxer?.stop() }.onFailure { Log.w(TAG, "muxer stop", it) }
        runCatching { muxer?.release() }
        muxer = null
        runCatching { pfd?.close() }
        pfd = null
        val u = uri
        uri = null
        // With no entry, as after a failed insert, there is nothing to delete or publish.
        if (u == null) return
        try {
            // With discard, the MediaStore entry is deleted and fileName is cleared; otherwise, on
            // API 29 and later, IS_PENDING is set to 0 so the video becomes visible.
            if (discard) {
                context.contentResolver.delete(u, null, null)
                fileName = null
            } else if (Build.VERSION.SDK_INT >= 29) {
                val cv = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
                context.contentResolver.update(u, cv, null, null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "finalize failed", e)
        }
        started = false
        track = -1
    }

    companion object {
        private const val TAG = "OVLinkRec"
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val QUEUE_SLOTS = 8 // offer はノンブロッキング(録画詰まりで受信経路を塞がない)
        /**
         * 192 KiB, larger than the OvlinkProto.MAX_FRAME_SIZE payload limit of 128 KiB.
         */
        private const val SLOT_BYTES = 192 * 1024
    }
}
