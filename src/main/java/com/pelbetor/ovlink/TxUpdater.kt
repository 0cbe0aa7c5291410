/*
 * Updates firmware over USB on either a TX unit (S3, then P4) or an RX unit (S3 only) by speaking
 * the ESP32 ROM bootloader protocol. findDevice locates the device by vendor and product id and
 * gets USB permission through a broadcast. Port wraps the CDC bulk endpoints and a shared receive
 * buffer. Rom layers SLIP framing and command/response on top of that buffer. runAuto reads the
 * identification text to choose run or runRx, and both end in Rom.flashApp, which compresses the
 * image, sends it in 1 KB blocks and verifies it by MD5.
 */
package com.pelbetor.ovlink

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * USB 経由の更新（機体用・受信機用の両方）。
 * - 機体(TX): S3(通信部)→P4(カメラ部) の順。識別は "ovlink_tx_s3"
 * - 受信機(RX): S3(通信部)のみ。識別は "ovlink_rx_s3"
 * 進捗は log / progress コールバックへ流す。
 */
class TxUpdater(
    private val ctx: Context,
    private val usb: UsbManager,
    private val log: (String) -> Unit,
    private val progress: (Int, Int) -> Unit,   // (step 1..2, percent)
) {
    /**
     * Every failure in this class surfaces as this type, and sync and flashApp also catch it as
     * their retry signal.
     */
    class UpdateException(msg: String) : Exception(msg)

    // ========== USB ポート (ROM ブートローダ用 CDC) ==========
    private inner class Port(val device: UsbDevice) {
        /**
         * Scratch space for one bulk read: each pump copies up to 64 received bytes from here into
         * buf.
         */
        private val rx = ByteArray(64)
        /**
         * Accumulates all received bytes until someone resets it; text matching and SLIP parsing
         * both read it, so phases reset it before starting a new exchange.
         */
        val buf = ByteArrayOutputStream()
        val conn: UsbDeviceConnection
        private val dataIf: UsbInterface
        private val commIfId: Int
        private val epIn: UsbEndpoint
        private val epOut: UsbEndpoint

        /**
         * Takes the id of the last communication-class interface for control requests, and the
         * first data-class interface for the bulk endpoints.
         */
        init {
            conn = usb.openDevice(device)
                ?: throw UpdateException("USB を開けません(権限?)")
            var d: UsbInterface? = null; var c = 0
            for (i in 0 until device.interfaceCount) {
                val itf = device.getInterface(i)
                // With no communication-class interface, c stays 0, so control requests go to
                // interface 0.
                if (itf.interfaceClass == UsbConstants.USB_CLASS_COMM) c = itf.id
                if (itf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA && d == null) d = itf
            }
            // Each failure below closes the connection just opened before throwing.
            fun fail(msg: String): Nothing { conn.close(); throw UpdateException(msg) }
            dataIf = d ?: fail("CDC のデータ口が見つかりません")
            commIfId = c
            var i: UsbEndpoint? = null; var o: UsbEndpoint? = null
            for (e in 0 until dataIf.endpointCount) {
                val ep = dataIf.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK)
                    // Non-bulk endpoints are ignored; a later bulk endpoint of the same direction
                    // replaces an earlier one.
                    if (ep.direction == UsbConstants.USB_DIR_IN) i = ep else o = ep
            }
            epIn = i ?: fail("受信の口がありません")
            epOut = o ?: fail("送信の口がありません")
            if (!conn.claimInterface(dataIf, true))
                fail("USB を確保できません")
            setLines(false, false)
        }

        /** DTR / RTS を設定する (CDC SET_CONTROL_LINE_STATE) */
        fun setLines(dtr: Boolean, rts: Boolean) {
            // Bit 0 is DTR and bit 1 is RTS, e.g. dtr=true, rts=false gives 1, and both true gives
            // 3.
            val v = (if (dtr) 0x01 else 0) or (if (rts) 0x02 else 0)
            // The line bits travel in wValue and the communication interface id in wIndex, with a
            // 500 ms timeout.
            conn.controlTransfer(REQTYPE_CLASS_IFACE, REQ_SET_CONTROL_LINE_STATE, v, commIfId, null, 0, 500)
        }

        fun write(b: ByteArray) {
            var off = 0
            while (off < b.size) {
                // Each transfer is capped at 16384 bytes and off advances by the count actually
                // written, e.g. 40000 bytes go as 16384, 16384 and 7232 when every transfer is
                // full.
                val n = minOf(16384, b.size - off)
                val w = conn.bulkTransfer(epOut, b, off, n, 3000)
                // Zero or a negative count means a timeout or error, and the whole write stops
                // without retrying.
                if (w <= 0) throw UpdateException("USB への送信に失敗")
                off += w
            }
        }

        /** 受信を最大 timeoutMs 待って buf に追記。受信があれば true */
        fun pump(timeoutMs: Int): Boolean {
            val n = conn.bulkTransfer(epIn, rx, rx.size, timeoutMs)
            if (n > 0) { buf.write(rx, 0, n); return true }
            return false
        }

        /**
         * Discards everything that arrives during ms milliseconds, including bytes already in buf,
         * so earlier output cannot be mistaken for a reply.
         */
        fun drain(ms: Long) {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) pump(20)
            buf.reset()
        }

        /**
         * The buffer is never cleared here, so a token that arrived before the call still matches,
         * and the returned string holds everything received so far.
         */
        fun waitText(token: String, timeoutMs: Long): String {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                pump(50)
                // ISO-8859-1 maps each byte to one char, so binary noise in the buffer cannot
                // break decoding.
                val s = String(buf.toByteArray(), Charsets.ISO_8859_1)
                if (s.contains(token)) return s
            }
            throw UpdateException("\"$token\" が来ません")
        }

        fun close() {
            // A failed release is ignored so that the connection is still closed.
            try { conn.releaseInterface(dataIf) } catch (e: Exception) {}
            conn.close()
        }
    }

    // ========== ESP32 ROM ブートローダ ==========
    private inner class Rom(val port: Port) {
        /**
         * SLIP framing: C0 delimits, C0 becomes DB DC, DB becomes DB DD, e.g. packet 01 C0 02 is
         * sent as C0 01 DB DC 02 C0.
         */
        private fun slipWrite(pkt: ByteArray) {
            val o = ByteArrayOutputStream(pkt.size + 16)
            o.write(0xC0)
            for (x in pkt) {
                val b = x.toInt() and 0xFF
                when (b) {
                    0xC0 -> { o.write(0xDB); o.write(0xDC) }
                    0xDB -> { o.write(0xDB); o.write(0xDD) }
                    else -> o.write(b)
                }
            }
            o.write(0xC0)
            port.write(o.toByteArray())
        }

        /**
         * A frame is the bytes between the first C0 in buf and the next C0; when no full frame is
         * present, it pumps 50 ms and rescans until the deadline.
         */
        private fun readPacket(timeoutMs: Long): ByteArray {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                val a = port.buf.toByteArray()
                val s = a.indexOf(0xC0.toByte())
                if (s >= 0) {
                    var e = -1
                    for (k in s + 1 until a.size) if (a[k] == 0xC0.toByte()) { e = k; break }
                    if (e >= 0) {
                        // 消費: e 以前を捨てる(次のパケットを残す)
                        port.buf.reset()
                        // Keeps from the closing C0 onward, so that delimiter can also open the
                        // next frame.
                        port.buf.write(a, e, a.size - e)
                        // Adjacent C0 bytes give an empty frame, which is skipped by rescanning
                        // from the second C0.
                        if (e != s + 1) return unslip(a.copyOfRange(s + 1, e))
                        continue // 空パケット / 連続 C0
                    }
                } else {
                    // With no C0 at all, the buffered bytes cannot start a frame and are dropped.
                    port.buf.reset()
                }
                if (System.currentTimeMillis() > end) throw UpdateException("応答がありません")
                port.pump(50)
            }
        }

        /**
         * DB followed by DC yields C0, and DB followed by any other byte yields DB, consuming both
         * bytes; a DB as the last byte is copied as is.
         */
        private fun unslip(r: ByteArray): ByteArray {
            val o = ByteArrayOutputStream(r.size)
            var i = 0
            while (i < r.size) {
                val b = r[i].toInt() and 0xFF
                if (b == 0xDB && i + 1 < r.size) {
                    val n = r[i + 1].toInt() and 0xFF
                    o.write(if (n == 0xDC) 0xC0 else 0xDB)
                    i += 2
                } else { o.write(b); i++ }
            }
            return o.toByteArray()
        }

        /** 戻り値: (value4, data) */
        fun command(op: Int, data: ByteArray = ByteArray(0), chk: Int = 0, timeoutMs: Long = 3000): Pair<Int, ByteArray> {
            // Header is direction 0, op, a 16-bit little-endian length and a 32-bit checksum, e.g.
            // the 36-byte sync body gives length bytes 24 00.
            slipWrite(le8(0, op, data.size, chk) + data)
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                val p = readPacket(maxOf(50, end - System.currentTimeMillis()))
                // Only replies with direction 1 and the same op are accepted; others, such as
                // extra sync replies, are skipped. The value field is bytes 4..7.
                if (p.size >= 8 && (p[0].toInt() and 0xFF) == 1 && (p[1].toInt() and 0xFF) == op) {
                    return Pair(u32(p, 4), p.copyOfRange(8, p.size))
                }
            }
        }

        fun check(what: String, op: Int, data: ByteArray = ByteArray(0), chk: Int = 0, respLen: Int = 0, timeoutMs: Long = 3000): Any {
            val (v, d) = command(op, data, chk, timeoutMs)
            // The status byte sits at d[respLen] and must be 0, and the payload must hold at least
            // respLen + 2 bytes.
            if (d.size < respLen + 2 || d[respLen].toInt() != 0)
                throw UpdateException("$what に失敗しました")
            // Returns the value as an Int when respLen is 0, else the first respLen bytes, so
            // callers cast with as Int or as ByteArray.
            return if (respLen > 0) d.copyOfRange(0, respLen) else v
        }

        fun sync(attempts: Int) {
            val body = byteArrayOf(0x07, 0x07, 0x12, 0x20) + ByteArray(32) { 0x55 }
            repeat(attempts) {
                // A successful attempt drains 200 ms of further replies, then return leaves sync
                // from inside the inline repeat.
                try { port.buf.reset(); command(ESP_SYNC, body, timeoutMs = 300); port.drain(200); return }
                catch (e: UpdateException) {}
            }
            throw UpdateException("書き込みモードに入れませんでした")
        }

        fun readReg(addr: Int): Int = check("レジスタ読み出し", ESP_READ_REG, i32(addr)) as Int
        fun writeReg(addr: Int, value: Int, mask: Int = -1) {
            // The mask defaults to -1, all bits; the fourth word is always 0.
            check("レジスタ書き込み", ESP_WRITE_REG, i32(addr) + i32(value) + i32(mask) + i32(0))
        }

        fun attachAndParams(flashSize: Int) {
            check("フラッシュの接続", ESP_SPI_ATTACH, i32(0) + byteArrayOf(0, 0, 0, 0))
            // Only the total flash size varies between chips; the other words are fixed.
            check("フラッシュの設定", ESP_SPI_SET_PARAMS,
                i32(0) + i32(flashSize) + i32(0x10000) + i32(0x1000) + i32(0x100) + i32(0xFFFF))
        }

        fun flashApp(raw: ByteArray, step: Int) {
            // Pads with 0xFF to a multiple of 4, e.g. 1001 bytes gets 3 pad bytes, and 1000 bytes
            // gets none.
            val pad = (4 - raw.size % 4) % 4
            val image = raw + ByteArray(pad) { 0xFF.toByte() }
            val comp = deflate(image)
            // blocks counts compressed 1 KB blocks, while erase is the uncompressed size rounded
            // up to 1 KB, e.g. 5000 bytes erase 5120.
            val blocks = (comp.size + FLASH_WRITE_SIZE - 1) / FLASH_WRITE_SIZE
            val erase = ((image.size + FLASH_WRITE_SIZE - 1) / FLASH_WRITE_SIZE) * FLASH_WRITE_SIZE
            log("  %d KB を書き込みます(消去中…)".format(image.size / 1024))
            // Erasing happens during this command, hence the 60 s timeout.
            check("書き込みの開始", ESP_FLASH_DEFL_BEGIN, i32(erase) + i32(blocks) + i32(FLASH_WRITE_SIZE) + i32(APP_OFFSET) + i32(0), timeoutMs = 60000)
            for (seq in 0 until blocks) {
                val blk = comp.copyOfRange(seq * FLASH_WRITE_SIZE, minOf(comp.size, (seq + 1) * FLASH_WRITE_SIZE))
                var c = CHECKSUM_MAGIC
                // The checksum is 0xEF XORed with every byte of the compressed block and travels
                // in the header, not in the data.
                for (x in blk) c = c xor (x.toInt() and 0xFF)
                var ok = false
                // Each block gets up to three tries, and the third failure propagates out of
                // flashApp.
                for (attempt in 0 until 3) {
                    try {
                        check("書き込み", ESP_FLASH_DEFL_DATA, i32(blk.size) + i32(seq) + i32(0) + i32(0) + blk, chk = c, timeoutMs = 10000)
                        ok = true; break
                    } catch (e: UpdateException) {
                        if (attempt == 2) throw e
                    }
                }
                // Percent of blocks sent, e.g. block 150 of 300 reports 50.
                if (ok) progress(step, (seq + 1) * 100 / blocks)
            }
            // The device returns 32 ASCII characters for the padded image at APP_OFFSET; they are
            // compared with the local lowercase hex MD5 as exact strings.
            val dig = check("照合", ESP_SPI_FLASH_MD5, i32(APP_OFFSET) + i32(image.size) + i32(0) + i32(0), respLen = 32, timeoutMs = 30000) as ByteArray
            val md5 = String(dig, Charsets.US_ASCII)
            val want = MessageDigest.getInstance("MD5").digest(image).joinToString("") { "%02x".format(it) }
            if (md5 != want) throw UpdateException("照合に失敗しました(書いた内容が一致しない)")
            log("  照合 OK")
        }
    }

    private fun deflate(b: ByteArray): ByteArray {
        // Level 9 with the default zlib wrapper; the loop runs until the compressor reports it has
        // emitted everything.
        val d = java.util.zip.Deflater(9)
        d.setInput(b); d.finish()
        val o = ByteArrayOutputStream(b.size / 2)
        val tmp = ByteArray(65536)
        while (!d.finished()) { val n = d.deflate(tmp); o.write(tmp, 0, n) }
        d.end()
        return o.toByteArray()
    }

    // ========== ユーティリティ ==========
    private fun i32(v: Int): ByteArray = byteArrayOf(
        (v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte(),
        (v shr 16 and 0xFF).toByte(), (v shr 24 and 0xFF).toByte())
    /**
     * The length is cut to 16 bits, so data lengths must stay below 65536.
     */
    private fun le8(dir: Int, op: Int, len: Int, chk: Int): ByteArray =
        byteArrayOf(dir.toByte(), op.toByte(), len.toByte(), (len shr 8).toByte()) + i32(chk)
    /**
     * Little-endian read into a signed Int, so a top bit of 1 gives a negative value.
     */
    private fun u32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF)) or ((b[o + 1].toInt() and 0xFF) shl 8) or
        ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

    // ========== USB デバイス取得＋権限 ==========
    private fun findDevice(timeoutMs: Long): UsbDevice {
        // Polls every 300 ms; timeoutMs limits only the search, and once a device is found, up to
        // three permission requests decide the outcome.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            var d: UsbDevice? = null
            for (x in usb.deviceList.values)
                if (x.vendorId == VID && x.productId == PID_USB_JTAG) { d = x; break }
            if (d != null) {
                if (usb.hasPermission(d)) return d
                for (attempt in 0 until 3) {
                    log("  ★「USB の使用を許可」が出たら「許可」を押してください★")
                    if (requestPermission(d)) return d
                    Thread.sleep(500)
                }
                throw UpdateException("USB の使用が許可されませんでした")
            }
            if (System.currentTimeMillis() > end) throw UpdateException("機体(TX)が見つかりません")
            Thread.sleep(300)
        }
    }

    private fun requestPermission(d: UsbDevice): Boolean {
        // Blocks the calling thread on the latch for up to 60 s per request, which the caller must
        // allow for.
        val latch = CountDownLatch(1)
        var granted = false
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                granted = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                latch.countDown()
            }
        }
        ContextCompat.registerReceiver(ctx, r, IntentFilter(ACTION_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            // The intent is limited to this package, and the receiver is not exported, so only
            // this app's broadcast is heard. It is mutable so the system can add the granted extra.
            val pi = PendingIntent.getBroadcast(ctx, 1,
                Intent(ACTION_PERMISSION).setPackage(ctx.packageName),
                PendingIntent.FLAG_MUTABLE)
            usb.requestPermission(d, pi)
            // On timeout the result is ignored and granted stays false.
            latch.await(60, TimeUnit.SECONDS)
        } finally { ctx.unregisterReceiver(r) }
        return granted
    }

    // ========== 本体 ==========
    /** 挿さっている機器を判別して機体(TX)か受信機(RX)を更新する。機体なら true */
    fun runAuto(txS3: ByteArray, p4: ByteArray, rxS3: ByteArray): Boolean {
        log("挿さっている機器を確認しています…")
        // This port is only used to read identification text for up to 4 s; run and runRx reopen
        // the device and check it again.
        val p = Port(findDevice(5000))
        val isTx = try {
            val end = System.currentTimeMillis() + 4000
            var found: Boolean? = null
            while (found == null && System.currentTimeMillis() < end) {
                p.pump(50)
                val s = String(p.buf.toByteArray(), Charsets.ISO_8859_1)
                // The TX token is tested first, so if both appear, the device counts as TX.
                if (s.contains("ovlink_tx_s3")) found = true
                else if (s.contains("ovlink_rx_s3")) found = false
            }
            // If neither token appears, it throws, and finally closes the port in either case.
            found ?: throw UpdateException("機体(TX)とも受信機(RX)とも確認できません。挿し直してください")
        } finally { p.close() }
        log(if (isTx) "→ 機体(TX)です" else "→ 受信機(RX)です")
        if (isTx) run(txS3, p4) else runRx(rxS3)
        return isTx
    }

    /** 機体(TX)の S3 → P4 の順に更新する */
    fun run(s3Image: ByteArray, p4Image: ByteArray) {
        log("機体を確認しています…")
        val p = Port(findDevice(5000))
        try {
            // On timeout, the received text picks a more specific message.
            val seen = try { p.waitText("ovlink_tx_s3", 4000) } catch (e: UpdateException) {
                val s = String(p.buf.toByteArray(), Charsets.ISO_8859_1)
                throw if (s.contains("ovlink_rx_s3")) UpdateException("挿さっているのは受信機(RX)です。機体(TX)を挿してください")
                      else UpdateException("機体(TX)と確認できません。TX を挿し直してください")
            }
            if (seen.contains("ovlink_rx_s3")) throw UpdateException("挿さっているのは受信機(RX)です")
            log("[1/2] 機体の通信部(TX-S3)を更新します")
            flashS3(p, s3Image, 1)
        } finally { p.close() }

        // After the S3 flash, the device is looked up again with a longer 20 s search.
        log("[2/2] 機体のカメラ部(P4)を更新します")
        Thread.sleep(1500)
        val jp = Port(findDevice(20000))
        try {
            Thread.sleep(1000)
            // Settles for 1 s, then discards 300 ms of output before sending the entry text.
            jp.drain(300)
            // P4 の更新モードへ入れる
            jp.write(MAGIC_ENTER)
            jp.waitText("OVUP:READY", 5000)
            // Clears the READY text so that ROM replies are parsed from a clean buffer.
            jp.buf.reset()
            val rom = Rom(jp)
            // Allows 30 sync attempts here, against 20 for the S3.
            rom.sync(30)
            rom.attachAndParams(FLASH_SIZE_16M)
            rom.flashApp(p4Image, 2)
            // Sends the exit text and waits for the firmware to confirm with OVUP:DONE.
            jp.write(MAGIC_EXIT)
            jp.waitText("OVUP:DONE", 5000)
            log("完了しました")
        } finally { jp.close() }
    }

    /** 受信機(RX)の S3 を更新する */
    fun runRx(rxImage: ByteArray) {
        log("受信機を確認しています…")
        val p = Port(findDevice(5000))
        try {
            val seen = try { p.waitText("ovlink_rx_s3", 4000) } catch (e: UpdateException) {
                val s = String(p.buf.toByteArray(), Charsets.ISO_8859_1)
                throw if (s.contains("ovlink_tx_s3")) UpdateException("挿さっているのは機体(TX)です。受信機(RX)を挿してください")
                      else UpdateException("受信機(RX)と確認できません。RX を挿し直してください")
            }
            if (seen.contains("ovlink_tx_s3")) throw UpdateException("挿さっているのは機体(TX)です")
            log("[1/1] 受信機(RX)を更新します")
            flashS3(p, rxImage, 1, refuseEncrypted = true)
        } finally { p.close() }
        // 完了確認: 更新後の受信機に再接続して "ovlink_rx_s3" が来るまで待つ。
        Thread.sleep(1500)
        // Reconnects to confirm that the updated receiver reports its identification within 8 s.
        val p2 = Port(findDevice(20000))
        try {
            p2.waitText("ovlink_rx_s3", 8000)
            log("完了しました")
        } finally { p2.close() }
    }

    private fun flashS3(port: Port, image: ByteArray, step: Int, refuseEncrypted: Boolean = false) {
        // Clears identification text so it is not parsed as a bootloader reply.
        port.buf.reset()
        // DTR/RTS を操作して ROM ダウンロードモードへ入れる
        port.setLines(false, false); Thread.sleep(100)
        port.setLines(true, false); Thread.sleep(100)
        port.setLines(true, true); port.setLines(false, true); Thread.sleep(100)
        port.setLines(false, false); Thread.sleep(300)

        val rom = Rom(port)
        rom.sync(20)

        // --- RTC WDT を止め、SWD を自動フィードにする ---
        rom.writeReg(S3_WDTWPROTECT, S3_WDT_WKEY)
        rom.writeReg(S3_WDTCONFIG0, 0)
        rom.writeReg(S3_WDTWPROTECT, 0)
        rom.writeReg(S3_SWD_WPROTECT, S3_SWD_WKEY)
        // Read-modify-write keeps the other SWD bits and sets only auto feed.
        rom.writeReg(S3_SWD_CONF, rom.readReg(S3_SWD_CONF) or S3_SWD_AUTO_FEED)
        rom.writeReg(S3_SWD_WPROTECT, 0)

        if (refuseEncrypted) {
            // flash 暗号化カウントは bit18..20
            val cnt = (rom.readReg(S3_EFUSE_CRYPT_CNT_REG) shr 18) and 0x7
            // 立っているビット数が奇数なら flash 暗号化有効
            if (Integer.bitCount(cnt) % 2 == 1) {
                // 何も書かずに WDT でリセットさせてから中止する
                rom.writeReg(S3_OPTION1, 0, 0x0001)
                rom.writeReg(S3_WDTWPROTECT, S3_WDT_WKEY)
                rom.writeReg(S3_WDTCONFIG1, 2000)
                rom.writeReg(S3_WDTCONFIG0, (1 shl 31) or (1 shl 30) or (1 shl 28) or (1 shl 8) or (1 shl 1))
                rom.writeReg(S3_WDTWPROTECT, 0)
                throw UpdateException("この受信機は暗号化されているため、アプリからは更新できません(何も書いていません)")
            }
        }

        // The S3 path declares 8 MB, the P4 path 16 MB.
        rom.attachAndParams(FLASH_SIZE_8M)
        rom.flashApp(image, step)

        // OPTION1 の bit0 を落とし、WDT でシステムリセットさせる
        rom.writeReg(S3_OPTION1, 0, 0x0001)
        rom.writeReg(S3_WDTWPROTECT, S3_WDT_WKEY)
        rom.writeReg(S3_WDTCONFIG1, 2000)
        rom.writeReg(S3_WDTCONFIG0, (1 shl 31) or (1 shl 30) or (1 shl 28) or (1 shl 8) or (1 shl 1))
        rom.writeReg(S3_WDTWPROTECT, 0)
    }

    /**
     * The entry text ends with a newline; the exit text does not.
     */
    private val MAGIC_ENTER = "OVLINK-UPDATER-P4\n".toByteArray()
    private val MAGIC_EXIT = "OVLINK-UPDATER-EXIT".toByteArray()

    companion object {
        private const val VID = 0x303A
        // Only this vendor and product pair is searched, so TX, RX and P4 are all found the same
        // way.
        private const val PID_USB_JTAG = 0x1001
        private const val REQTYPE_CLASS_IFACE = 0x21
        private const val REQ_SET_CONTROL_LINE_STATE = 0x22
        // Used both for the receiver filter and the package-limited PendingIntent.
        private const val ACTION_PERMISSION = "com.pelbetor.ovlink.UPDATER_PERMISSION"

        private const val ESP_SYNC = 0x08
        private const val ESP_READ_REG = 0x0A
        private const val ESP_WRITE_REG = 0x09
        private const val ESP_SPI_ATTACH = 0x0D
        private const val ESP_SPI_SET_PARAMS = 0x0B
        private const val ESP_FLASH_DEFL_BEGIN = 0x10
        private const val ESP_FLASH_DEFL_DATA = 0x11
        private const val ESP_SPI_FLASH_MD5 = 0x13
        // Starting value of each block checksum.
        private const val CHECKSUM_MAGIC = 0xEF
        // Block size for data commands and rounding unit for the erase size.
        private const val FLASH_WRITE_SIZE = 0x400

        // Both chips are written and MD5-checked starting at this offset.
        private const val APP_OFFSET = 0x10000
        private const val FLASH_SIZE_8M = 8 * 1024 * 1024
        private const val FLASH_SIZE_16M = 16 * 1024 * 1024

        // ESP32-S3 RTC WDT / SWD
        private const val S3_RTC = 0x60008000
        private const val S3_WDTCONFIG0 = 0x60008098
        private const val S3_WDTCONFIG1 = 0x6000809C
        // Derived from WDTCONFIG0 plus 0x18.
        private const val S3_WDTWPROTECT = 0x60008098 + 0x18   // 0x600080B0
        private const val S3_WDT_WKEY = 0x50D83AA1
        private const val S3_SWD_CONF = 0x600080B4
        // Derived from SWD_CONF plus 4.
        private const val S3_SWD_WPROTECT = 0x600080B4 + 0x4   // 0x600080B8
        private const val S3_SWD_WKEY = 0x8F1D312A.toInt()
        private const val S3_SWD_AUTO_FEED = 1 shl 31
        private const val S3_OPTION1 = 0x6000812C
        // flash 暗号化カウント(bit18..20)を含む efuse レジスタ
        private const val S3_EFUSE_CRYPT_CNT_REG = 0x60007034
    }
}
