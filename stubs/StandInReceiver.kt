/*
 * Stand-in: OVLink の USB 受信機（ここには無いデバイス）の代わり。
 * Robolectric の ShadowUsbManager に権限付きで挿し、下の 2 つの shadow
 * (ShadowStandInConnection / ShadowStandInRequest, robolectric.properties で登録) が
 * その入出力を受け持つ。Bulk IN はキャプチャファイルを 8KB 以下の塊で一定間隔に流し、
 * Bulk OUT に書かれたバイトは written() で読める。
 */
package com.pelbetor.ovlink.stubs

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class StandInReceiver(private val capture: ByteArray, val name: String = "/dev/bus/usb/001/002") {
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
        UsbDevice.Builder(name, VID, PID, 0xEF, 2, 1, "Espressif", "OVLink RX", "1.00",
            arrayOf(config), "0", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "0" })
    }

    private val out = ByteArrayOutputStream()
    private var pos = 0

    /** Bulk OUT に書かれたバイト（ハートビート・モード・ペアし直し）。 */
    fun written(): ByteArray = synchronized(out) { out.toByteArray() }

    fun write(buf: ByteArray, off: Int, len: Int): Int {
        synchronized(out) { out.write(buf, off, len) }
        return len
    }

    /** 一定間隔を置いてキャプチャの次の塊（最大 [max] バイト・8KB まで）を返す。終わりまで来たら頭に戻る。 */
    fun read(max: Int): ByteArray {
        Thread.sleep(PACE_MS)
        synchronized(this) {
            val n = minOf(max, CHUNK, capture.size - pos)
            val b = capture.copyOfRange(pos, pos + n)
            pos = (pos + n) % capture.size
            return b
        }
    }

    fun plug(context: Context): StandInReceiver {
        plugged[name] = this
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(usbDevice, true)
        return this
    }

    companion object {
        const val VID = 0x303A
        const val PID = 0x1001
        // 1KB を 50ms ごと = 20KB/s ほど（キャプチャは 30fps で約 11KB/s）
        private const val CHUNK = 1024
        private const val PACE_MS = 50L

        private val plugged = ConcurrentHashMap<String, StandInReceiver>()

        fun of(conn: UsbDeviceConnection): StandInReceiver =
            plugged.getValue(ReflectionHelpers.getField<UsbDevice>(conn, "mDevice").deviceName)

        /** -Dovlink.capture=ファイル で差し替えられるキャプチャ。既定は stubs/capture.ovlk。 */
        fun capture(): ByteArray = File(System.getProperty("ovlink.capture") ?: "stubs/capture.ovlk").readBytes()
    }
}
