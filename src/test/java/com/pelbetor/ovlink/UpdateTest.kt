package com.pelbetor.ovlink

import android.app.AlertDialog
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Looper
import com.pelbetor.ovlink.stubs.StandInDevice
import com.pelbetor.ovlink.stubs.StartOVLink
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val log = ArrayList<String>()

    private fun image(name: String) = app.assets.open("firmware/$name").use { it.readBytes() }
    private fun padded(b: ByteArray) = b + ByteArray((4 - b.size % 4) % 4) { 0xFF.toByte() }
    private fun flashed(f: StandInDevice.Flash, img: ByteArray) = f.read(0x10000, padded(img).size)

    private fun updater() = TxUpdater(app, app.getSystemService(Context.USB_SERVICE) as UsbManager, { synchronized(log) { log += it } }, { _, _ -> })
    private fun runAuto() = updater().runAuto(image("ovlink_tx_s3.bin"), image("ovlink_p4.bin"), image("ovlink_rx_s3.bin"))

    @Test fun txIsUpdatedFromTheSettingsRow() {
        val tx = StandInDevice(identity = StandInDevice.TX)
        val run = StartOVLink.Run.launch(tx)
        try {
            run.tap(7, "ok")
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            run.playUntil(30_000) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
            val message = shadowOf(dialog).message.toString()
            assertTrue(message, message.endsWith("完了しました\n機体(TX)を更新しました"))
            assertArrayEquals(padded(image("ovlink_tx_s3.bin")), flashed(tx.s3, image("ovlink_tx_s3.bin")))
            assertArrayEquals(padded(image("ovlink_p4.bin")), flashed(tx.p4, image("ovlink_p4.bin")))
        } finally {
            run.stop()
        }
    }

    @Test fun rxIsUpdatedThroughRunRx() {
        val rx = StandInDevice().plug(app)
        try {
            assertFalse(runAuto())
            assertArrayEquals(padded(image("ovlink_rx_s3.bin")), flashed(rx.s3, image("ovlink_rx_s3.bin")))
            assertEquals(0, rx.p4.size)
            assertEquals("完了しました", log.last())
        } finally { rx.unplug() }
    }

    @Test fun allowInThePermissionDialogLetsTheUpdateRun() {
        val rx = StandInDevice().plug(app)
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).revokePermission(rx.usbDevice, app.packageName)
        try {
            val t = Thread { runCatching { runAuto() } }.apply { start() }
            while (t.isAlive) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals("完了しました", log.last())
        } finally { rx.unplug() }
    }

    @Test fun encryptedRxIsRefusedWithNothingWritten() {
        val rx = StandInDevice().apply { cryptCnt = 1 }.plug(app)
        try {
            runAuto()
            fail()
        } catch (e: TxUpdater.UpdateException) {
            assertEquals("この受信機は暗号化されているため、アプリからは更新できません(何も書いていません)", e.message)
            assertEquals(0, rx.s3.size)
        } finally { rx.unplug() }
    }

    @Test fun unknownDeviceEndsWithErrorAndFlashesNothing() {
        val dev = StandInDevice(identity = "esp32 boot").plug(app)
        try {
            runAuto()
            fail()
        } catch (e: TxUpdater.UpdateException) {
            assertEquals("機体(TX)とも受信機(RX)とも確認できません。挿し直してください", e.message)
            assertEquals(0, dev.s3.size)
        } finally { dev.unplug() }
    }
}
