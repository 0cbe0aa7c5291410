package com.pelbetor.ovlink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkStatsTest {
    private fun line(full: Int, part: Int, lost: Int, fix: Int) =
        "RX 59.8 fps rssi=-52dBm(worst -61) frag_loss=0.25 txfps=60.1 | frames out=$full full=$full part=$part lost=$lost" +
            " | rf ovf=1 wedge=0 resync=2 tmo=40 | par=9 fix=$fix txlvl=2 | novid=0 p4=1"

    @Test fun valuesAndDeltasBetweenTwoLines() {
        val s = LinkStats()
        assertFalse(s.feed("boot: no stats here"))
        assertTrue(s.feed(line(100, 5, 2, 3)))
        assertEquals(0L, s.dFull)
        assertTrue(s.feed(line(145, 8, 4, 7)))
        assertEquals(59.8, s.rxFps!!, 1e-9)
        assertEquals(60.1, s.txFps!!, 1e-9)
        assertEquals(-52, s.rssiAvg)
        assertEquals(-61, s.rssiWorst)
        assertEquals(40, s.tmoMs)
        assertEquals(2, s.txLevel)
        assertTrue(s.p4Alive)
        assertEquals(45L, s.dFull); assertEquals(3L, s.dPart); assertEquals(2L, s.dLost); assertEquals(4L, s.dFixed)
        assertEquals(0.9, s.frameOkRate!!, 1e-9)
        assertEquals("tx 60.1 | rssi -52 dBm (worst -61) 良好 | 完全 90.0% | p 0.25% | fix 4 | txlvl 2", s.summary())
    }

    @Test fun counterResetGivesZeroDeltaAndNoVideoAlerts() {
        val s = LinkStats()
        s.feed(line(900, 0, 0, 0))
        s.feed(line(10, 0, 0, 0).replace("novid=0", "novid=1"))
        assertEquals(0L, s.dFull)
        assertEquals("映像ユニット応答なし", s.videoAlert())
    }
}
