/*
 * Writes timestamped CSV lines to one file per session in the app's external files directory.
 * log() only offers a line to a bounded queue and counts a drop when 512 lines are already
 * waiting. A single low-priority thread started by start() drains the queue, writing and flushing
 * each line. stop() clears running so log() refuses new lines, while the writer still drains what
 * is queued before closing.
 */
package com.pelbetor.ovlink

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 現地調査用のファイルログ。フレーム計測(CSV)やエラー情報を端末のストレージへ書き出す。
 *
 * ファイルは外部ストレージのアプリ専用領域に書く。
 *
 * KEY POINT:
 *   ・log() は呼び出し元を止めない（キューに積むだけ）。実I/Oは専用スレッド。
 *   ・キューが満杯の時はログを捨てる。捨て数は dropped に積む。
 *   ・1セッション1ファイル。上限サイズを超えたら書き込みを止める。
 */
class FieldLogger(
    context: Context,
) {
    companion object {
        private const val TAG = "OVLinkLog"
        private const val QUEUE_CAPACITY = 512
        private const val MAX_BYTES = 8 * 1024 * 1024L // 8MB で打ち止め
    }

    // start() で true、stop() か書き込み失敗で false になる。
    @Volatile
    var enabled: Boolean = false
        private set

    private val dir = context.getExternalFilesDir(null)
    /**
     * Taken at construction, so the ms column counts from logger creation, not from start().
     */
    private val t0 = System.currentTimeMillis()
    private val queue = LinkedBlockingQueue<String>(QUEUE_CAPACITY)

    @Volatile
    private var running = false
    private var thread: Thread? = null

    @Volatile
    var file: File? = null
        private set

    /** 満杯で捨てた行の数 */
    @Volatile
    var dropped = 0L
        private set

    private var written = 0L

    fun start() {
        // Without this, a second start would open another file and another writer thread.
        if (running) return
        val d = dir
        if (d == null) {
            Log.w(TAG, "getExternalFilesDir が null。記録を諦める")
            return
        }
        d.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val f = File(d, "ovlink-$stamp.csv")
        file = f
        running = true
        enabled = true
        thread =
            Thread({ writerLoop(f) }, "ovlink-field-log").apply {
                priority = Thread.MIN_PRIORITY
                start()
            }
        Log.i(TAG, "field log -> ${f.absolutePath}")
    }

    /** 書き込みスレッドに停止を伝え、最大 500ms 待つ。 */
    fun stop() {
        running = false
        thread?.interrupt()
        // join gives up after 500 ms; the writer may still be draining lines and then closes the
        // file by itself.
        thread?.join(500)
        thread = null
        enabled = false
    }

    /**
     * 計測行1本を積む。呼び出し元をブロックしない。
     *
     * 行形式: `ms,tag,body`
     *   ・ms = 生成からの経過 ms
     *   ・tag = 何の値か（rtpDur / vScr など）
     */
    fun log(
        tag: String,
        body: String,
    ) {
        if (!running) return // start 前や stop 後は捨てる
        val ms = System.currentTimeMillis() - t0
        if (!queue.offer("$ms,$tag,$body")) dropped++
    }

    private fun writerLoop(f: File) {
        try {
            BufferedWriter(OutputStreamWriter(FileOutputStream(f), Charsets.UTF_8), 8192).use { w ->
                w.write("# OVLink field log  started=${Date(t0)}\n")
                w.write("# ms,tag,body\n")
                // Ends only when running is false and the queue is empty, so lines queued before
                // stop are still written.
                while (running || queue.isNotEmpty()) {
                    val line =
                        try {
                            queue.poll(500, TimeUnit.MILLISECONDS)
                        } catch (_: InterruptedException) {
                            null
                        } ?: continue
                    w.write(line)
                    w.write("\n")
                    // Adds the line's characters plus the newline, checked against MAX_BYTES after
                    // each write.
                    written += line.length + 1
                    // Flushing per line keeps the file complete up to the last line if the process
                    // dies.
                    w.flush()
                    if (written > MAX_BYTES) {
                        w.write("# size limit reached, stopping\n")
                        // Clearing running makes log() refuse new lines; the loop then writes what
                        // is still queued and closes.
                        running = false
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "field log writer stopped", e)
            // 書けなくなったら積むのをやめ、OFF と見せる
            running = false
            enabled = false
        }
        Log.i(TAG, "field log closed ($written bytes, dropped=$dropped)")
    }
}
