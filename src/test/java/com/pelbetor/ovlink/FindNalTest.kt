package com.pelbetor.ovlink

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FindNalTest {
    private val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1F)
    private val pps = byteArrayOf(0, 0, 1, 0x68, 0xCE.toByte(), 0x38)
    private val idr = byteArrayOf(0, 0, 0, 1, 0x65, 0x11, 0x22)

    @Test fun spsAndPpsAreFoundWithTheirStartCodes() {
        val au = sps + pps + idr
        assertArrayEquals(sps, H264Decoder.findNalStatic(au, au.size, H264Decoder.NAL_SPS))
        assertArrayEquals(pps, H264Decoder.findNalStatic(au, au.size, H264Decoder.NAL_PPS))
        // 最後の NAL は末尾まで
        assertArrayEquals(idr, H264Decoder.findNalStatic(au, au.size, 5))
        assertNull(H264Decoder.findNalStatic(idr, idr.size, H264Decoder.NAL_SPS))
    }
}
