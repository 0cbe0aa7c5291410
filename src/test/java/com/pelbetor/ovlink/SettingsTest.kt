package com.pelbetor.ovlink

import android.view.View
import com.pelbetor.ovlink.stubs.StandInDevice
import com.pelbetor.ovlink.stubs.StandInMediaStore
import com.pelbetor.ovlink.stubs.StartOVLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.nio.file.Paths

internal fun ByteArray.contains(b: ByteArray) = (0..size - b.size).any { i -> b.indices.all { this[i + it] == b[it] } }

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private var run: StartOVLink.Run? = null

    private fun launch(device: StandInDevice = StandInDevice(StandInDevice.capture())) =
        StartOVLink.Run.launch(device).also { run = it }

    @After fun tearDown() { run?.stop() }

    private fun StartOVLink.Run.awaitWritten(cmd: ByteArray) {
        if (!playUntil(4000) { device.written().contains(cmd) }) throw AssertionError("not written: ${cmd.toList()}")
    }

    @Test fun aspectChoiceChangesTheMeasuredBox() {
        val r = launch()
        r.tap(0, "${AspectRatioSurfaceView.ASPECT_4_3}")
        r.play(200)
        val box = r.activity.findViewById<View>(R.id.surface)!!.parent as View
        assertEquals(4.0 / 3.0, box.measuredWidth.toDouble() / box.measuredHeight, 0.01)
    }

    @Test fun savedChoicesAreRestoredAndSentOnConnect() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ovlink", 0).edit()
            .putInt("aspect", AspectRatioSurfaceView.ASPECT_21_9)
            .putInt("mode", OvlinkProto.MODE_HD_WIDE) // UI に無いモードは HD 最大に戻る
            .putBoolean("indoor", true).commit()
        val r = launch()
        assertEquals(AspectRatioSurfaceView.ASPECT_21_9, r.activity.findViewById<AspectRatioSurfaceView>(R.id.surface)!!.displayAspect)
        r.awaitWritten(OvlinkProto.modeCommand(OvlinkProto.MODE_HD_MAX or OvlinkProto.MODE_FLAG_INDOOR))
    }

    @Test fun imageModeGoesToBulkOutWithIndoorBit() {
        val r = launch()
        r.tap(3) // 屋内 ON
        r.tap(2, "${OvlinkProto.MODES_SELECTABLE.indexOf(OvlinkProto.MODE_VGA_LL)}")
        r.awaitWritten(OvlinkProto.modeCommand(OvlinkProto.MODE_VGA_LL or OvlinkProto.MODE_FLAG_INDOOR))
    }

    @Test fun repairIsSentAfterConfirmation() {
        val r = launch()
        r.tap(4, "ok")
        r.awaitWritten(OvlinkProto.repairCommand())
    }

    @Test fun recordingLeavesOneEntryWithTheFrames() {
        val r = launch()
        r.play(1000)
        r.tap(5)
        r.play(1500)
        r.tap(5)
        val e = r.media.entries.entries.single()
        assertEquals(0, e.value.pending)
        val bytes = r.media.file(e.key).readBytes()
        assertTrue(bytes.size > 1000)
        assertTrue(bytes.contains(byteArrayOf(0, 0, 0, 1, 0x67))) // 先頭の IDR の SPS
    }

    @Test fun recordingBeforeAnyVideoSizeIsRefused() {
        val r = launch(StandInDevice("RX no video yet\n".toByteArray()))
        r.play(300)
        r.tap(5)
        assertEquals("解像度が未確定(映像が出てから押してください)", ShadowToast.getTextOfLatestToast())
        assertTrue(r.media.entries.isEmpty())
    }

    @Test fun recordingWithoutFramesIsDeleted() {
        val media = StandInMediaStore.register()
        val rec = Recorder(RuntimeEnvironment.getApplication())
        assertTrue(rec.start(320, 192, 30))
        rec.stop()
        assertTrue(media.entries.isEmpty())
        assertEquals(null, rec.fileName)
    }

    @Test fun recordingStoppedByAFailedWriteIsStillClosedByStop() {
        val media = StandInMediaStore.register()
        // 書き込みが必ず失敗する保存先（空きの無いディスク）
        Files.createSymbolicLink(media.file(1).toPath(), Paths.get("/dev/full"))
        val rec = Recorder(RuntimeEnvironment.getApplication())
        assertTrue(rec.start(320, 192, 30))
        val idr = byteArrayOf(0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2, 0, 0, 0, 1, 0x65, 3)
        rec.offer(idr, idr.size, true)
        repeat(40) { if (rec.isRecording) Thread.sleep(50) }
        assertTrue(rec.lastError != null && !rec.isRecording)
        rec.stop()
        assertTrue(media.entries.isEmpty())
    }

    @Test fun fieldLogHoldsTheRxLines() {
        val r = launch()
        r.tap(6)
        r.play(1500)
        r.tap(6)
        val file = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!.listFiles()!!.single { it.name.endsWith(".csv") }
        assertTrue(file.readText().contains(",rx,RX 29.8 fps rssi=-55dBm(worst -63)"))
    }
}
