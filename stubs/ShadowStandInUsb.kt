/*
 * Stand-in: UsbDeviceConnection と UsbRequest の shadow。Robolectric 自身のものは書いたバイトを
 * 折り返すだけなので、代わりに StandInDevice（USB 機器の stand-in）へつなぐ。
 * UsbManager の shadow は requestPermission で出る「USB の使用を許可」の画面の代わりで、利用者が
 * 「許可」を押したことにする（Robolectric 自身のものには requestPermission が無い）。
 * robolectric.properties の shadows= で全テストに登録する。
 */
package com.pelbetor.ovlink.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@Implements(UsbDeviceConnection::class)
class ShadowStandInConnection {
    @RealObject private lateinit var real: UsbDeviceConnection
    internal val queued = LinkedBlockingQueue<UsbRequest>()
    @Volatile internal var cancelled = false

    private val device get() = StandInDevice.of(real)

    /**
     * Claiming and releasing always succeed and ignore the force flag, whereas Android returns
     * false when the interface cannot be claimed or released.
     */
    @Implementation protected fun claimInterface(intf: UsbInterface, force: Boolean) = true
    @Implementation protected fun releaseInterface(intf: UsbInterface) = true
    @Implementation protected fun close() { cancelled = true }

    /**
     * Type, index, buffer and timeout are ignored and length is always returned, whereas Android
     * returns a negative value when the transfer fails.
     */
    @Implementation
    protected fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buf: ByteArray?, length: Int, timeout: Int): Int {
        device.control(request, value)
        return length
    }

    @Implementation
    protected fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buf: ByteArray?, offset: Int, length: Int, timeout: Int) =
        controlTransfer(type, request, value, index, buf, length, timeout)

    @Implementation
    protected fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (ep.direction == UsbConstants.USB_DIR_OUT) return device.write(buf, offset, length)
        val b = device.read(length, timeout.toLong())
        b.copyInto(buf, offset)
        return b.size
    }

    @Implementation
    protected fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, length: Int, timeout: Int) = bulkTransfer(ep, buf, 0, length, timeout)

    /** 先頭の読み取り要求を機器から届いたバイトで満たして返す。取り消されたら null。 */
    @Implementation
    protected fun requestWait(): UsbRequest? {
        while (!cancelled) {
            if (!device.plugged) return null // 抜かれた機器の要求は失敗する
            val r = queued.poll(100, TimeUnit.MILLISECONDS) ?: continue
            val bb = Shadow.extract<ShadowStandInRequest>(r).buffer ?: continue
            var b = device.read(bb.remaining(), 100)
            while (b.isEmpty() && !cancelled && device.plugged) b = device.read(bb.remaining(), 100)
            if (cancelled) break
            if (b.isEmpty()) { queued.add(r); continue }
            bb.put(b)
            return r
        }
        return null
    }

    /**
     * The timeout is ignored, unlike Android, which throws TimeoutException when no request
     * completes in time.
     */
    @Implementation protected fun requestWait(timeout: Long): UsbRequest? = requestWait()
}

@Implements(UsbRequest::class)
class ShadowStandInRequest {
    @RealObject private lateinit var real: UsbRequest
    private var conn: ShadowStandInConnection? = null
    internal var buffer: ByteBuffer? = null

    @Implementation
    protected fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
        conn = Shadow.extract(connection)
        return true
    }

    /**
     * Any queued request, even one on an OUT endpoint, is later filled from device reads in
     * requestWait, whereas Android sends an OUT request's buffer to the device.
     */
    @Implementation
    protected fun queue(bb: ByteBuffer): Boolean {
        val c = conn ?: return false
        if (c.cancelled) return false
        buffer = bb
        c.queued.add(real)
        return true
    }

    /**
     * Cancelling one request also marks the whole connection cancelled, so every later queue call
     * fails; on Android, cancel affects only this request.
     */
    @Implementation
    protected fun cancel(): Boolean {
        conn?.let { it.queued.remove(real); it.cancelled = true }
        return true
    }

    @Implementation protected fun close() { conn = null }
}

@Implements(UsbManager::class)
class ShadowStandInUsbManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }
}
