package com.pelbetor.ovlink

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OsdViewTest {
    private val view = OsdView(RuntimeEnvironment.getApplication())

    private fun cmd(vararg b: Int) = b.map { it.toByte() }.toByteArray().also { view.feed(it, it.size) }
    private fun write(row: Int, col: Int, text: String, attr: Int = 0) {
        val b = byteArrayOf(OvlinkProto.MSP_DP_WRITE_STRING.toByte(), row.toByte(), col.toByte(), attr.toByte()) + text.toByteArray()
        view.feed(b, b.size)
    }

    @Test fun writeThenDrawShowsTheText() {
        write(2, 3, "BAT 16.4V")
        write(17, 46, "ALT123") // 右端ではみ出す分は切る
        write(18, 0, "OUT") // 範囲外の行は無視
        assertEquals("", view.shownRows()[2])
        cmd(OvlinkProto.MSP_DP_DRAW_SCREEN)
        assertEquals("   BAT 16.4V", view.shownRows()[2])
        assertEquals(" ".repeat(46) + "ALT1", view.shownRows()[17])
    }

    @Test fun clearBlanksOnlyTheBackGrid() {
        write(0, 0, "FLY")
        cmd(OvlinkProto.MSP_DP_DRAW_SCREEN)
        cmd(OvlinkProto.MSP_DP_CLEAR)
        cmd(OvlinkProto.MSP_DP_HEARTBEAT)
        assertEquals("FLY", view.shownRows()[0])
        cmd(OvlinkProto.MSP_DP_DRAW_SCREEN)
        assertEquals("", view.shownRows()[0])
    }

    @Test fun releaseBlanksWhatIsShown() {
        write(5, 0, "ARM")
        cmd(OvlinkProto.MSP_DP_DRAW_SCREEN)
        cmd(OvlinkProto.MSP_DP_RELEASE)
        assertEquals(List(OvlinkProto.OSD_ROWS) { "" }, view.shownRows())
    }
}
