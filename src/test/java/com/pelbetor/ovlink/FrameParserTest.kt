package com.pelbetor.ovlink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class FrameParserTest {
    private val frames = ArrayList<Pair<ByteArray, Boolean>>()
    private val texts = ArrayList<String>()
    private val osd = ArrayList<ByteArray>()
    private val parser = FrameParser(
        onFrame = { b, n, key -> frames += b.copyOf(n) to key },
        onText = { texts += it },
        onOsd = { b, n -> osd += b.copyOf(n) },
    )

    private fun frame(payload: ByteArray, flags: Int = 0, reserved: Int = 0): ByteArray {
        val n = payload.size
        return byteArrayOf(0x4B, 0x4C, 0x56, 0x4F, n.toByte(), (n shr 8).toByte(), (n shr 16).toByte(), 0,
            flags.toByte(), reserved.toByte(), 0, 0) + payload
    }

    @Test fun frameSplitOverSeveralFeedsIsJoined() {
        val payload = ByteArray(300) { it.toByte() }
        val all = frame(payload, OvlinkProto.FLAG_KEYFRAME)
        for (i in all.indices step 7) {
            val part = all.copyOfRange(i, minOf(all.size, i + 7))
            parser.feed(part, part.size)
        }
        assertEquals(1, frames.size)
        assertArrayEquals(payload, frames[0].first)
        assertEquals(true, frames[0].second)
    }

    @Test fun badHeaderIsDroppedAndNextFrameFound() {
        val all = frame(byteArrayOf(1, 2, 3), reserved = 9) + frame(byteArrayOf(4, 5), flags = 0x80) + frame(byteArrayOf(6))
        parser.feed(all, all.size)
        assertEquals(2L, parser.framesDropped)
        assertEquals(1, frames.size)
        assertArrayEquals(byteArrayOf(6), frames[0].first)
    }

    @Test fun textLinesReachOnTextWithoutMagic() {
        val all = "short\nRX 59.8 fps rssi=-50dBm\r\n".toByteArray() + frame(byteArrayOf(1)) + "after frame\n".toByteArray()
        parser.feed(all, all.size)
        assertEquals(listOf("RX 59.8 fps rssi=-50dBm", "after frame"), texts)
    }

    @Test fun osdFrameGoesToOnOsdNotOnFrame() {
        val all = frame(byteArrayOf(OvlinkProto.MSP_DP_CLEAR.toByte()), OvlinkProto.FLAG_OSD)
        parser.feed(all, all.size)
        assertEquals(0, frames.size)
        assertEquals(1, osd.size)
        assertEquals(1L, parser.osdFrames)
    }
}
