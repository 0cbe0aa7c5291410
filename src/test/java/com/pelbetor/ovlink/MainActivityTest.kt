package com.pelbetor.ovlink

import android.widget.TextView
import com.pelbetor.ovlink.stubs.StartOVLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val run = StartOVLink.Run.launch()

    @After fun tearDown() { run.stop() }

    @Test fun videoFramesAreRenderedAndSizeReachesSurface() {
        run.play(1500)
        val surface = run.activity.findViewById<AspectRatioSurfaceView>(R.id.surface)!!
        assertTrue(surface.sourceWidth > 0 && surface.sourceHeight > 0)
        assertTrue(run.activity.findViewById<TextView>(R.id.stats)!!.text.contains("video decoding"))
    }

    @Test fun statsOverlayCarriesTheLinkSummary() {
        run.play(1500)
        val text = run.activity.findViewById<TextView>(R.id.stats)!!.text.toString()
        assertTrue(text, text.startsWith("tx 30.0 | rssi -55 dBm (worst -63) 良好"))
    }

    @Test fun osdTextOfTheCaptureIsShown() {
        run.play(1500)
        val rows = run.activity.findViewById<OsdView>(R.id.osd)!!.shownRows()
        assertEquals("  OVLINK TEST", rows[1])
        assertEquals("  BAT 16.4V RSSI -55", rows[16])
    }

    @Test fun connectionGivenUpAfterFailedReadsOpensAgainOnStart() {
        run.play(500)
        run.device.unplug() // 読み取りが失敗し続ける
        val stats = run.activity.findViewById<TextView>(R.id.stats)!!
        run.playUntil(10_000) { stats.text.contains("切断とみなして停止") }
        run.device.plug(RuntimeEnvironment.getApplication())
        val before = run.device.written().size
        run.controller.pause().stop().restart().resume()
        assertTrue(run.playUntil(10_000) {
            run.device.written().let { it.copyOfRange(before, it.size) }.contains(OvlinkProto.modeCommand(OvlinkProto.MODE_DEFAULT))
        })
    }
}
