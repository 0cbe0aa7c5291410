/*
 * Reads a device's USB CDC-ACM serial stream and passes each received chunk to onData, and sends
 * queued command bytes plus a one-byte heartbeat over the bulk-OUT endpoint. open() chooses the
 * CDC-Data interface, claims it and sets the line coding and control lines. It then starts a
 * max-priority reader thread and, only when an OUT endpoint exists, a min-priority sender thread;
 * both run while the shared running flag is true. Callers hand commands to the sender through the
 * single pendingMode slot. close() clears the flag, cancels queued reads to wake requestWait,
 * joins both threads, then releases the interface and connection.
 */
package com.pelbetor.ovlink

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Espressif デバイス（VID 0x303A）の USB CDC-ACM を直接読み出す USB ソース。
 *
 * ライブラリは使わず、標準 android.hardware.usb.* だけで完結させる。
 *
 * 経路：UsbManager → UsbDeviceConnection（claim + CDC 制御で DTR/RTS ON と
 * 115200bps 設定）→ claimed CDC-Data IF の Bulk-IN を専用スレッドで読む
 * → onData(buf, n) で流す。再接続は行わず、ここは「開く→読む→閉じる」だけ。
 */
class UsbCdcSource(
    private val usbManager: UsbManager,
    /** バッファ（先頭 n バイトが有効）。 */
    private val onData: (ByteArray, Int) -> Unit,
    /** 読み取りエラーの発生を呼び出し側へ伝える。 */
    private val onReadError: () -> Unit = {},
    private val onStatus: (String) -> Unit
) {
    // These fields are set only after open() has claimed the interface, and close() clears them;
    // isOpen depends on connection being non-null.
    private var connection: UsbDeviceConnection? = null
    private var dataInterface: UsbInterface? = null
    private var endpointIn: UsbEndpoint? = null
    // 制御要求（画質モード / ★ペアし直す★）とハートビートの送信口(Bulk-OUT)。
    private var endpointOut: UsbEndpoint? = null
    private var thread: Thread? = null
    // Stop flag shared by both threads; open() sets it, while close() or the async reader giving
    // up after repeated errors clears it.
    private val running = AtomicBoolean(false)

    // エラーの種類別カウンタ（診断用。開き直しても初期化しない）
    @Volatile var readErrors = 0L       // 読み取りエラーの総数
        private set
    // Like readErrors, this counter and the two after it are written only by the reader thread, so
    // the plain increments have a single writer; @Volatile lets other threads read current values.
    @Volatile var errWaitNull = 0L      // requestWait が null を返した回数（USB層）
        private set
    @Volatile var errNoBuf = 0L         // 完了したUsbRequestにバッファが無かった回数
        private set
    @Volatile var errRequeue = 0L       // 再登録に失敗した回数
        private set
    /** いまの読み方（診断表示用）。 */
    @Volatile var readModeText = "-"
        private set
    // Never reset, so the limit of 10 detailed logs covers every reopening of this instance.
    private var errLogged = 0           // エラーの詳細ログを出した回数（10 回まで）
    // Published so close(), on another thread, can cancel the reads that the reader is blocked on.
    @Volatile private var readRequests: List<UsbRequest>? = null

    // ★コマンド送信(Bulk-OUT)は読み取り(requestWait)とは別スレッドで行う★
    //   pendingMode: 送信待ちの値。-1=なし、0..4=画質モード（屋内は bit6 付き）、128=ペアし直す
    private val pendingMode = AtomicInteger(-1)
    private var heartbeatThread: Thread? = null

    /** 画質モード(0..4)の送信を依頼。屋内なら 0x40 を重ねる。heartbeat が OUT へ送る。 */
    fun requestMode(mode: Int, indoor: Boolean) {
        // Out-of-range modes are dropped and leave any pending value untouched.
        if (mode !in 0..4) return
        pendingMode.set(mode or (if (indoor) OvlinkProto.MODE_FLAG_INDOOR else 0))
    }

    /** ペアし直しコマンドの送信を依頼。heartbeat が OUT へ送る。 */
    fun requestRepair() {
        // Replaces any unsent mode; the sender treats values at or above HOSTCMD_REPAIR as the
        // repair command.
        pendingMode.set(OvlinkProto.HOSTCMD_REPAIR)
    }

    /**
     * 接続中のデバイスを探す。VID/PID 一致を優先し、
     * 無ければ CDC-Data(class 10) インターフェースを持つものを返す。
     */
    fun findDevice(): UsbDevice? {
        val list = usbManager.deviceList.values
        // An exact VID/PID match wins; otherwise the first device with any CDC-Data interface is
        // taken, and null if none has one.
        return list.firstOrNull { it.vendorId == VID_ESPRESSIF && it.productId == PID_USB_SERIAL_JTAG }
            ?: list.firstOrNull { dev ->
                (0 until dev.interfaceCount).any { dev.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            }
    }

    /**
     * 権限付与済みの [device] を開いて CDC-ACM を設定し、読み取りスレッド起動。
     * 成功で true。開けなければ false。
     */
    fun open(device: UsbDevice): Boolean {
        // Stops threads and releases any previous connection, so open() can be called again on the
        // same instance.
        close()
        val isTarget = device.vendorId == VID_ESPRESSIF && device.productId == PID_USB_SERIAL_JTAG
        Log.i(TAG, "opening ${device.deviceName} VID=0x%04X PID=0x%04X".format(device.vendorId, device.productId))
        if (!isTarget) {
            // 想定外の VID/PID でも警告だけ出して続行する
            onStatus("warn: unexpected VID/PID 0x%04X:0x%04X — device_filter.xml を要確認".format(device.vendorId, device.productId))
        }

        // No field has been set yet, so returning false here leaves the instance closed.
        val conn = usbManager.openDevice(device)
        if (conn == null) {
            onStatus("openDevice failed (permission?)")
            return false
        }

        var dataIntf: UsbInterface? = null
        var bulkIn: UsbEndpoint? = null
        var bulkOut: UsbEndpoint? = null
        // Takes the first CDC-Data interface that has a bulk IN endpoint; OUT is optional, and any
        // bulk endpoint that is not IN counts as OUT.
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                // CDC-Data の Bulk IN と Bulk OUT を探す
                var inEp: UsbEndpoint? = null
                var outEp: UsbEndpoint? = null
                for (e in 0 until intf.endpointCount) {
                    val ep = intf.getEndpoint(e)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep else outEp = ep
                    }
                }
                if (inEp != null) { dataIntf = intf; bulkIn = inEp; bulkOut = outEp; break }
            }
        }
        // CDC-Data の Bulk-IN が取れなければ開けない。
        val di = dataIntf
        val bi = bulkIn
        if (di == null || bi == null) {
            onStatus("no CDC bulk-IN endpoint found")
            // Each early exit closes conn itself, since it is not yet stored in connection where
            // close() could reach it.
            conn.close()
            return false
        }
        // force=true lets Android detach a kernel driver from the interface.
        if (!conn.claimInterface(di, true)) {
            onStatus("claimInterface failed")
            conn.close()
            return false
        }

        // CDC 制御：SET_LINE_CODING で 115200-8N1、SET_CONTROL_LINE_STATE で DTR+RTS ON。
        configureAcm(conn, di.id)

        connection = conn
        dataInterface = di
        endpointIn = bi
        endpointOut = bulkOut
        // Set before the threads start, otherwise both loops would exit at once.
        running.set(true)

        // 読み取りスレッドは最優先。
        thread = Thread({ readLoop(conn, bi) }, "ovlink-usb-read").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
        // Without an OUT endpoint nothing reads pendingMode, so requestMode and requestRepair have
        // no effect.
        if (bulkOut != null) {
            // 送信専用スレッド（最低優先、Bulk-OUT がある時のみ起動）。
            heartbeatThread = Thread({ heartbeatLoop(conn, bulkOut) }, "ovlink-usb-hb").apply {
                priority = Thread.MIN_PRIORITY
                start()
            }
        } else {
            Log.w(TAG, "bulk OUT が見つからない — RX の USB 見張り役は発動しなくなる")
        }
        onStatus("connected (ep=0x%02X, maxPacket=%d)".format(bi.address, bi.maxPacketSize))
        return true
    }

    /**
     * CDC-ACM 標準制御。wIndex にはデータ IF の番号を渡す。
     */
    private fun configureAcm(conn: UsbDeviceConnection, ifNum: Int) {
        // SET_LINE_CODING: dwDTERate(4) + stop(1) + parity(1) + dataBits(1) = 7byte, 115200 8N1
        val rate = 115200
        // dwDTERate is little-endian: 115200 = 0x0001C200 gives bytes 00 C2 01 00, then stop=0 (1
        // bit), parity=0 (none), 8 data bits.
        val lc = byteArrayOf(
            (rate and 0xff).toByte(), (rate shr 8 and 0xff).toByte(),
            (rate shr 16 and 0xff).toByte(), (rate shr 24 and 0xff).toByte(),
            0 /*stop 1*/, 0 /*none*/, 8
        )
        // 0x21 is host-to-device, class request, interface recipient; the return values are
        // ignored, so a failed setup does not stop open().
        conn.controlTransfer(0x21, REQ_SET_LINE_CODING, 0, ifNum, lc, lc.size, 1000)
        // SET_CONTROL_LINE_STATE: DTR(bit0)+RTS(bit1)=0x03 で ON
        conn.controlTransfer(0x21, REQ_SET_CONTROL_LINE_STATE, 0x03, ifNum, null, 0, 1000)
    }

    /**
     * 送信専用スレッド。保留中のコマンド（★ペアし直す★ / 画質モード）を 3 回ずつ送り、
     * 1 秒ごとに 1 バイトのハートビートを純 bulkTransfer で送る。
     */
    private fun heartbeatLoop(conn: UsbDeviceConnection, epOut: UsbEndpoint) {
        val hb = ByteArray(1)
        while (running.get()) {
            try {
                // getAndSet takes the value and clears the slot together, so each request is sent
                // once, and one arriving mid-send waits for the next pass.
                val pm = pendingMode.getAndSet(-1); if (pm >= 0) {
                    val repair = pm >= OvlinkProto.HOSTCMD_REPAIR
                    val buf = if (repair) OvlinkProto.repairCommand() else OvlinkProto.modeCommand(pm)
                    // Each copy is sent with a 100 ms timeout and a 30 ms gap; results are
                    // ignored.
                    repeat(3) { conn.bulkTransfer(epOut, buf, buf.size, 100); Thread.sleep(30) }
                    Log.i(TAG, if (repair) "★ペアし直すを送信した★" else "画質モード $pm を送信した")
                }
                // Sent on every pass after any command, and with the 1000 ms sleep that follows,
                // this gives about one heartbeat per second plus the send time.
                conn.bulkTransfer(epOut, hb, 1, 100)   // 1バイトのハートビート
            } catch (_: InterruptedException) { break   // close() が 30ms の sleep 中に起こした
            } catch (e: Exception) { /* 送信失敗は画面へ抜けない */ }
            try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
        }
    }

    private fun readLoop(conn: UsbDeviceConnection, epIn: UsbEndpoint) {
        // USE_ASYNC_READ is true, so the sync loop is reached only through the fallback inside
        // readLoopAsync.
        if (USE_ASYNC_READ) {
            readLoopAsync(conn, epIn)   // UsbRequest を複数本キューした非同期読み
        } else {
            readLoopSync(conn, epIn)    // 退路（明示フラグ時のみ）
        }
    }

    private fun readLoopAsync(conn: UsbDeviceConnection, epIn: UsbEndpoint) {
        // With the constants below this reads "async 4x8KB".
        readModeText = "async ${READ_REQ_COUNT}x${READ_REQ_SIZE / 1024}KB"
        Log.i(TAG, "async read loop started (${READ_REQ_COUNT} x ${READ_REQ_SIZE / 1024}KB)")
        val reqs = ArrayList<UsbRequest>(READ_REQ_COUNT)
        try {
            // 作る → init → ByteBuffer を clientData に持たせて queue、を N 本ぶんだけ
            repeat(READ_REQ_COUNT) {
                val r = UsbRequest()
                // A request that fails to initialize is skipped; one that fails its first queue is
                // still kept so the finally block closes it.
                if (!r.initialize(conn, epIn)) { Log.e(TAG, "UsbRequest.initialize failed"); return@repeat }
                val bb = ByteBuffer.allocateDirect(READ_REQ_SIZE)
                r.clientData = bb
                reqs.add(r)
                if (!r.queue(bb)) Log.e(TAG, "initial UsbRequest.queue failed")
            }
            // Published before waiting so close() can cancel these requests and unblock
            // requestWait.
            readRequests = reqs
            if (reqs.isEmpty()) {
                onStatus("UsbRequest init failed — 同期読み取りに切り替えます")
                // The sync loop runs in the same thread inside this try, so the finally block
                // still closes whatever requests exist.
                readLoopSync(conn, epIn)   // UsbRequest が 1 本も作れなければ同期読みへ降りる
                return
            }
            val tmp = ByteArray(READ_REQ_SIZE)
            var consecErrors = 0
            while (running.get()) {
                // 完了した UsbRequest を待つ
                val ur = try { conn.requestWait() }
                         catch (e: Exception) { if (running.get()) Log.w(TAG, "requestWait threw", e); null }
                if (ur == null) {
                    // A null result after running is cleared is a normal shutdown and is not
                    // counted.
                    if (!running.get()) break
                    readErrors++; errWaitNull++
                    if (errLogged < 10) { errLogged++; Log.w(TAG, "requestWait() returned null") }
                    onReadError()
                    // 連続エラー時は間隔を空け、規定回数続いたら切断とみなして抜ける
                    consecErrors++
                    if (consecErrors >= DISCONNECT_AFTER_ERRORS) {
                        onStatus("USB read failed ${consecErrors}x — 切断とみなして停止")
                        Log.w(TAG, "giving up async read after $consecErrors consecutive errors")
                        // Stops the reader and sender, but the interface stays claimed until
                        // close() is called.
                        running.set(false)   // isOpen を false にし、送信スレッドも止める
                        break   // 抜けたら finally で UsbRequest を閉じる
                    }
                    try { Thread.sleep(ERROR_BACKOFF_MS) } catch (_: InterruptedException) { break }
                    continue
                }
                consecErrors = 0   // 成功したら連続エラー数を戻す
                // Each request's clientData was set to its own buffer during setup; the cast
                // guards any other completion.
                val bb = ur.clientData as? ByteBuffer
                if (bb == null) {
                    readErrors++; errNoBuf++
                    if (errLogged < 10) { errLogged++; Log.w(TAG, "clientData is not a ByteBuffer") }
                    continue
                }
                // position() is taken as the number of bytes this transfer delivered.
                val n = bb.position()
                if (n > 0) {
                    // tmp is reused for every completion, so onData must consume or copy the bytes
                    // before it returns.
                    bb.rewind(); bb.get(tmp, 0, n)
                    onData(tmp, n)
                }
                // Resets position and limit so the next transfer can fill all 8 KB.
                bb.clear()
                // 同じ UsbRequest を queue し直す
                if (!ur.queue(bb)) {
                    readErrors++; errRequeue++
                    if (errLogged < 10) { errLogged++; Log.w(TAG, "re-queue failed (n was $n)") }
                    onReadError()
                }
            }
        } finally {
            readRequests = null
            for (r in reqs) { try { r.cancel() } catch (_: Exception) {}; try { r.close() } catch (_: Exception) {} }
            Log.i(TAG, "async read loop stopped")
        }
    }

    // Fallback reader that runs bulkTransfer in a loop, with no error limit; only running being
    // cleared ends it.
    private fun readLoopSync(conn: UsbDeviceConnection, epIn: UsbEndpoint) {
        val tmp = ByteArray(READ_BUF_SIZE)
        readModeText = "sync ${READ_BUF_SIZE / 1024}KB/${READ_TIMEOUT_MS}ms"
        Log.i(TAG, "read loop started (sync ${READ_BUF_SIZE / 1024}KB)")
        while (running.get()) {
            val len = try {
                // The 100 ms timeout bounds how long the loop takes to notice that running was
                // cleared; 0 means it timed out with no data.
                conn.bulkTransfer(epIn, tmp, tmp.size, READ_TIMEOUT_MS)
            } catch (e: Exception) { Log.w(TAG, "bulkTransfer threw", e); -1 }
            when {
                len > 0 -> onData(tmp, len)   // 受け取った分だけ渡す
                len == 0 -> { /* timeout: データ無し */ }
                else -> { readErrors++; onReadError() }   // -1: 読み取りエラー
            }
        }
        Log.i(TAG, "read loop stopped")
    }

    fun close() {
        // Order matters: clear the flag, cancel the reads so requestWait returns, then join the
        // reader.
        running.set(false)
        readRequests?.forEach { try { it.cancel() } catch (_: Exception) {} }  // 読み取り要求を中止→ requestWait() を戻らせる
        // Waits at most 1 s and continues even if the reader has not exited.
        thread?.join(1000)   // 読み取りスレッドの終了を待つ
        thread = null
        // Interrupt wakes the sender from its sleep so the 500 ms join can finish.
        heartbeatThread?.interrupt()   // 送信スレッドの sleep を起こす
        heartbeatThread?.join(500)
        heartbeatThread = null
        // The interface is released before the connection is closed.
        dataInterface?.let { connection?.releaseInterface(it) }
        connection?.close()
        connection = null
        dataInterface = null
        endpointIn = null
        endpointOut = null
    }

    // Becomes false once the async reader gives up, even while the connection is still held.
    val isOpen: Boolean get() = connection != null && running.get()

    companion object {
        private const val TAG = "UsbCdcSource"
        const val VID_ESPRESSIF = 0x303A
        const val PID_USB_SERIAL_JTAG = 0x1001
        private const val READ_BUF_SIZE = 4096
        private const val READ_TIMEOUT_MS = 100
        private const val USE_ASYNC_READ = true
        private const val READ_REQ_COUNT = 4          // 先読みする UsbRequest の本数
        // Four requests of 8 KB keep up to 32 KB of reads queued at once.
        private const val READ_REQ_SIZE  = 8192       // 1 本あたり 8KB
        private const val ERROR_BACKOFF_MS = 20L      // 連続エラー時の待ち時間
        private const val DISCONNECT_AFTER_ERRORS = 50 // この回数連続したら切断とみなす
        private const val REQ_SET_LINE_CODING = 0x20
        private const val REQ_SET_CONTROL_LINE_STATE = 0x22
    }
}
