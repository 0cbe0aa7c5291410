package com.pelbetor.ovlink

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * 受信の経路をつなぐ：UsbCdcSource → FrameParser → H264Decoder（映像）/ LinkStats（RX ログ）/ OsdView（OSD）。
 * 録画中はフレームを Recorder へも渡し、フィールドログ ON なら RX ログ・状態・オーバーレイを記録する。
 * 各部の診断値から画面左上のオーバーレイ文字列を作る。
 */
class VideoPlayer(
    context: Context,
    private val surface: AspectRatioSurfaceView,
    osd: OsdView,
) {
    private val main = Handler(Looper.getMainLooper())

    val recorder = Recorder(context)
    val fieldLog = FieldLogger(context)

    // 各部の onStatus の最後の 1 行
    @Volatile private var lastStatus = ""
    fun status(s: String) {
        lastStatus = s
        fieldLog.log("status", s)
    }

    val stats = LinkStats()

    // デコーダーが最後に知らせた映像サイズ（録画に使う）
    @Volatile var videoWidth = 0; private set
    @Volatile var videoHeight = 0; private set

    val decoder = H264Decoder(::status) { w, h ->
        videoWidth = w; videoHeight = h
        main.post { surface.setSourceSize(w, h) }
    }

    val parser = FrameParser(
        onFrame = { buf, len, key ->
            decoder.submit(buf, len, key)
            recorder.offer(buf, len, key)
        },
        onText = {
            fieldLog.log("rx", it)
            stats.feed(it)
        },
        onOsd = osd::feed,
    )

    // 読み取りエラーはバイトが欠けたということなので、パーサーを同期し直す
    val source = UsbCdcSource(context.getSystemService(Context.USB_SERVICE) as UsbManager, parser::feed, parser::resync, ::status)

    // 前回のオーバーレイからの増分を取るための値
    private var lastAt = SystemClock.elapsedRealtime()
    private var lastRendered = 0L
    private var lastRenderSum = 0L
    private var lastRenderCount = 0L
    private var lastBytes = 0L

    /** オーバーレイの文字列。呼ぶたびに区間の集計を締める。 */
    fun overlayText(): String {
        val now = SystemClock.elapsedRealtime()
        val sec = (now - lastAt).coerceAtLeast(1) / 1000.0
        val d = decoder
        val rendered = d.framesRendered - lastRendered
        val count = d.renderCount - lastRenderCount
        val latMs = if (count > 0) (d.renderUsSum - lastRenderSum) / count / 1000.0 else 0.0
        val p = parser
        val kbps = (p.bytesIn - lastBytes) / 1024.0 / sec
        val s = source
        val text = buildString {
            append(stats.summary()).append('\n')
            stats.videoAlert()?.let { append("★").append(it).append("★\n") }
            append("video %s | %.1f fps | lat %.1f / max %.1f ms\n".format(
                d.stateText, rendered / sec, latMs, d.renderUsMax / 1000.0))
            append("gap %s | max %.1f ms | >%d ms %d | drop key %d bp %d | reset %d\n".format(
                d.gapHistText(), d.renderGapMax / 1000.0, d.gapThresholdUs / 1000, d.renderGapBig,
                d.framesDroppedNoKey, d.framesDroppedBackpressure, d.resets))
            append("rx ok %d drop %d osd %d skip %d | %.1f KB/s\n".format(
                p.framesOk, p.framesDropped, p.osdFrames, p.syncSkipped, kbps))
            append("usb %s | err %d (null %d nobuf %d requeue %d)\n".format(
                s.readModeText, s.readErrors, s.errWaitNull, s.errNoBuf, s.errRequeue))
            val r = recorder
            if (r.isRecording) append("● REC %ds %s drop %d\n".format(r.seconds, r.fileName, r.dropped))
            r.lastError?.let { append("録画: ").append(it).append('\n') }
            val f = fieldLog
            if (f.enabled) append("LOG %s drop %d\n".format(f.file?.name, f.dropped))
            append(lastStatus)
        }
        fieldLog.log("overlay", text.replace("\n", " / "))
        d.resetGapStats()
        lastAt = now
        lastRendered = d.framesRendered
        lastRenderSum = d.renderUsSum
        lastRenderCount = d.renderCount
        lastBytes = p.bytesIn
        return text
    }
}
