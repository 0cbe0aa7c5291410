/*
 * Stand-in: OVLink の USB 機器（受信機 RX / 機体 TX、ここには無いデバイス）と、その ESP32 の ROM ブートローダの代わり。
 * Robolectric の ShadowUsbManager に権限付きで挿し、ShadowStandInUsb.kt の 2 つの shadow
 * (robolectric.properties で登録) がその入出力を受け持つ。
 *  - 通常動作: キャプチャがあれば 1KB を 50ms ごとに Bulk IN へ流し（終わりで頭に戻り、そのたびに識別行を出す）、
 *    無ければ識別行（ovlink_rx_s3 / ovlink_tx_s3）を 0.5 秒ごとに出す。Bulk OUT のバイトは written() で読める。
 *  - DTR/RTS を (1,1)→(0,1) と動かすと S3 の ROM ダウンロードモードに入り、SLIP のコマンドに答える
 *    (SYNC, READ_REG, WRITE_REG, SPI_ATTACH, SPI_SET_PARAMS, FLASH_DEFL_BEGIN/DATA, SPI_FLASH_MD5)。
 *    RTC WDT を有効にする書き込みの少し後にリセットして通常動作へ戻る。
 *  - TX は通常動作中に "OVLINK-UPDATER-P4\n" を受けると P4 の橋渡しになり、OVUP:READY を出して P4 のフラッシュに
 *    同じ ROM コマンドで答え、"OVLINK-UPDATER-EXIT" で OVUP:DONE を出して戻る。
 * 書かれたフラッシュは s3 / p4 に残る。
 */
package com.pelbetor.ovlink.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.zip.Inflater

class StandInDevice(
    private val capture: ByteArray = ByteArray(0),
    private val identity: String = RX,
    val name: String = "/dev/bus/usb/001/002",
) {
    val usbDevice: UsbDevice = run {
        val comm = UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 0)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 16)))
        val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
        val config = UsbConfiguration(1, "", 0x80, 250)
        config.setInterfaces(arrayOf(comm, data))
        UsbDevice.Builder(name, VID, PID, 0xEF, 2, 1, "Espressif", "OVLink", "1.00",
            arrayOf(config), "0", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "0" })
    }

    /** フラッシュの中身。 */
    class Flash {
        private var mem = ByteArray(0)
        val size get() = mem.size
        private fun ensure(end: Int) {
            if (end > mem.size) mem = mem.copyOf(end).also { it.fill(0xFF.toByte(), mem.size, end) }
        }
        /**
         * Exactly the given bytes are set to 0xFF, whereas real SPI flash erases whole sectors, so
         * bytes next to the range keep their contents here.
         */
        fun erase(off: Int, len: Int) { ensure(off + len); mem.fill(0xFF.toByte(), off, off + len) }
        /**
         * Bytes are overwritten without needing an erase first, unlike real flash, where a write
         * can only clear bits; the array also grows with no capacity limit.
         */
        fun write(off: Int, b: ByteArray, n: Int) { ensure(off + n); b.copyInto(mem, off, 0, n) }
        fun read(off: Int, len: Int) = ByteArray(len) { if (off + it < mem.size) mem[off + it] else 0xFF.toByte() }
    }
    val s3 = Flash()
    val p4 = Flash()

    /** efuse の flash 暗号化カウント（bit18..20）。 */
    @Volatile var cryptCnt = 0

    private enum class Mode { RUN, ROM_S3, ROM_P4 }
    @Volatile private var mode = Mode.RUN

    private val toHost = LinkedBlockingDeque<ByteArray>()
    private val out = ByteArrayOutputStream()
    private var pos = 0
    private var ticks = 0
    private var dtr = false
    private var rts = false

    // ROM 側の状態
    private val regs = HashMap<Int, Int>()
    private val slip = ByteArrayOutputStream()
    private var inFrame = false
    private var escaped = false
    private val text = StringBuilder()   // SLIP フレーム外で受けた文字
    private var inflater: Inflater? = null
    private var writeAt = 0

    /** 抜かれる（unplug）と false。読み取り要求は失敗で戻る。 */
    @Volatile var plugged = false
        private set

    /** Bulk OUT に書かれたバイト（ハートビート・モード・ペアし直し・更新）。 */
    fun written(): ByteArray = synchronized(out) { out.toByteArray() }

    private fun push(b: ByteArray) { if (toHost.size < MAX_QUEUED) toHost.add(b) }

    private fun tick() = synchronized(this) {
        if (mode != Mode.RUN) return
        if (capture.isNotEmpty()) {
            if (pos == 0) push("$identity\r\n".toByteArray())
            val n = minOf(CHUNK, capture.size - pos)
            push(capture.copyOfRange(pos, pos + n))
            pos = (pos + n) % capture.size
        } else if (ticks++ % 10 == 0) {
            push("$identity\r\n".toByteArray())
        }
    }

    /** Bulk IN: [timeoutMs] まで待って最大 [max] バイトを返す。 */
    fun read(max: Int, timeoutMs: Long): ByteArray {
        val b = toHost.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return ByteArray(0)
        if (b.size <= max) return b
        toHost.offerFirst(b.copyOfRange(max, b.size))
        return b.copyOf(max)
    }

    fun write(buf: ByteArray, off: Int, len: Int): Int = synchronized(this) {
        synchronized(out) { out.write(buf, off, len) }
        for (i in off until off + len) {
            val b = buf[i].toInt() and 0xFF
            if (mode == Mode.RUN) {
                text.append(b.toChar())
                if (identity == TX && text.endsWith(P4_ENTER)) enterRom(Mode.ROM_P4, "OVUP:READY\r\n")
            } else {
                slipByte(b)
            }
        }
        if (text.length > 256) text.delete(0, text.length - 64)
        return len
    }

    /** CDC SET_CONTROL_LINE_STATE。(DTR,RTS) が (1,1)→(0,1) と動けば S3 は ROM ダウンロードモードへ。 */
    fun control(request: Int, value: Int) = synchronized(this) {
        if (request != 0x22) return
        val d = value and 1 != 0
        val r = value and 2 != 0
        if (dtr && rts && !d && r) enterRom(Mode.ROM_S3, null)
        dtr = d; rts = r
    }

    private fun enterRom(m: Mode, banner: String?) {
        mode = m
        toHost.clear()
        slip.reset(); inFrame = false; escaped = false; text.setLength(0)
        banner?.let { push(it.toByteArray()) }
    }

    private fun reset() = synchronized(this) {
        mode = Mode.RUN
        regs.clear()
        toHost.clear()
        text.setLength(0)
        pos = 0; ticks = 0
    }

    private fun slipByte(b: Int) {
        when {
            b == 0xC0 -> {
                // 閉じの C0 ならコマンドを処理し、そうでなければフレームの始まり
                if (inFrame && slip.size() > 0) { command(slip.toByteArray()); inFrame = false } else inFrame = true
                slip.reset(); escaped = false
            }
            !inFrame -> {
                text.append(b.toChar())
                if (mode == Mode.ROM_P4 && text.endsWith(P4_EXIT)) {
                    mode = Mode.RUN
                    text.setLength(0)
                    push("OVUP:DONE\r\n".toByteArray())
                }
            }
            escaped -> { slip.write(if (b == 0xDC) 0xC0 else 0xDB); escaped = false }
            b == 0xDB -> escaped = true
            else -> slip.write(b)
        }
    }

    private fun u32(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

    /**
     * Registers never written read as 0, apart from the efuse word, which carries cryptCnt from
     * bit 18; real hardware registers have their own reset values.
     */
    private fun reg(addr: Int) = regs[addr] ?: if (addr == EFUSE_CRYPT_CNT) cryptCnt shl 18 else 0

    private fun command(p: ByteArray) {
        if (p.size < 8 || p[0].toInt() != 0) return
        val op = p[1].toInt() and 0xFF
        val d = p.copyOfRange(8, p.size)
        val flash = if (mode == Mode.ROM_S3) s3 else p4
        var value = 0
        var data = ByteArray(0)
        var ok = true
        when (op) {
            // SYNC gets a single reply here, while the ROM answers it several times.
            SYNC, SPI_ATTACH, SPI_SET_PARAMS -> {}
            READ_REG -> value = reg(u32(d, 0))
            WRITE_REG -> {
                val addr = u32(d, 0); val v = u32(d, 4); val mask = u32(d, 8)
                regs[addr] = (reg(addr) and mask.inv()) or (v and mask)
                // RTC WDT が有効になったら少し後にリセット
                if (mode == Mode.ROM_S3 && addr == WDTCONFIG0 && v < 0) Thread { Thread.sleep(300); reset() }.start()
            }
            FLASH_DEFL_BEGIN -> {
                writeAt = u32(d, 12)
                flash.erase(writeAt, u32(d, 0))
                inflater = Inflater()
            }
            FLASH_DEFL_DATA -> {
                val blk = d.copyOfRange(16, 16 + u32(d, 0))
                val inf = inflater
                if (inf == null || blk.fold(0xEF) { c, x -> c xor (x.toInt() and 0xFF) } != u32(p, 4)) {
                    ok = false
                } else {
                    inf.setInput(blk)
                    val tmp = ByteArray(4096)
                    while (true) {
                        val n = inf.inflate(tmp)
                        if (n == 0) break
                        flash.write(writeAt, tmp, n); writeAt += n
                    }
                }
            }
            SPI_FLASH_MD5 -> data = MessageDigest.getInstance("MD5").digest(flash.read(u32(d, 0), u32(d, 4)))
                .joinToString("") { "%02x".format(it) }.toByteArray()
            else -> ok = false
        }
        reply(op, value, data + if (ok) byteArrayOf(0, 0) else byteArrayOf(1, 5))
    }

    private fun reply(op: Int, value: Int, data: ByteArray) {
        val pkt = byteArrayOf(1, op.toByte(), data.size.toByte(), (data.size shr 8).toByte(),
            value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte()) + data
        val o = ByteArrayOutputStream()
        o.write(0xC0)
        for (x in pkt) when (val b = x.toInt() and 0xFF) {
            0xC0 -> { o.write(0xDB); o.write(0xDC) }
            0xDB -> { o.write(0xDB); o.write(0xDD) }
            else -> o.write(b)
        }
        o.write(0xC0)
        push(o.toByteArray())
    }

    fun plug(context: Context): StandInDevice {
        devices[name] = this
        plugged = true
        Thread({ while (plugged) { Thread.sleep(PACE_MS); tick() } }, "standin-usb").apply { isDaemon = true; start() }
        // The device is added with permission already granted, so hasPermission is true before any
        // requestPermission, unlike a newly attached device on Android.
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(usbDevice, true)
        return this
    }

    /**
     * Only the pacing thread and requestWait stop; the device stays registered with the UsbManager
     * shadow and in devices, so no detach broadcast is sent and transfers still reach it, unlike a
     * real unplug.
     */
    fun unplug() { plugged = false }

    companion object {
        const val VID = 0x303A
        const val PID = 0x1001
        const val RX = "ovlink_rx_s3"
        const val TX = "ovlink_tx_s3"
        // 1KB を 50ms ごと = 20KB/s ほど（キャプチャは 30fps で約 11KB/s）
        private const val CHUNK = 1024
        private const val PACE_MS = 50L
        private const val MAX_QUEUED = 256
        private const val P4_ENTER = "OVLINK-UPDATER-P4\n"
        private const val P4_EXIT = "OVLINK-UPDATER-EXIT"

        private const val SYNC = 0x08
        private const val WRITE_REG = 0x09
        private const val READ_REG = 0x0A
        private const val SPI_SET_PARAMS = 0x0B
        private const val SPI_ATTACH = 0x0D
        private const val FLASH_DEFL_BEGIN = 0x10
        private const val FLASH_DEFL_DATA = 0x11
        private const val SPI_FLASH_MD5 = 0x13
        private const val WDTCONFIG0 = 0x60008098
        private const val EFUSE_CRYPT_CNT = 0x60007034

        private val devices = ConcurrentHashMap<String, StandInDevice>()

        fun of(conn: UsbDeviceConnection): StandInDevice =
            devices.getValue(ReflectionHelpers.getField<UsbDevice>(conn, "mDevice").deviceName)

        /** -Dovlink.capture=ファイル で差し替えられるキャプチャ。既定は stubs/capture.ovlk。 */
        fun capture(): ByteArray = File(System.getProperty("ovlink.capture") ?: "stubs/capture.ovlk").readBytes()
    }
}
