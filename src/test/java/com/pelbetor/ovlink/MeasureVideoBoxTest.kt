package com.pelbetor.ovlink

import android.view.View.MeasureSpec
import com.pelbetor.ovlink.AspectRatioSurfaceView.Companion.measureVideoBox
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeasureVideoBoxTest {
    @Test fun fixedRatioFitsInsideArea() {
        assertEquals(1920 to 1080, measureVideoBox(AspectRatioSurfaceView.ASPECT_16_9, 0, 0, 1920, 1200, withOverscan = false))
        assertEquals(1600 to 1200, measureVideoBox(AspectRatioSurfaceView.ASPECT_4_3, 0, 0, 1920, 1200, withOverscan = false))
    }

    @Test fun sourceRatioUsesVideoSizeAndFillsWhenUnknown() {
        assertEquals(1280 to 800, measureVideoBox(AspectRatioSurfaceView.ASPECT_SOURCE, 1024, 640, 1920, 800, withOverscan = false))
        assertEquals(1920 to 800, measureVideoBox(AspectRatioSurfaceView.ASPECT_SOURCE, 0, 0, 1920, 800, withOverscan = false))
    }

    @Test fun overscanZoomsPastTheArea() {
        // 1280 幅なら 1280/1274 倍
        assertEquals(1929 to 1205, measureVideoBox(AspectRatioSurfaceView.ASPECT_FILL, 1280, 720, 1920, 1200))
        assertEquals(1920 to 1200, measureVideoBox(AspectRatioSurfaceView.ASPECT_FILL, 20, 10, 1920, 1200))
    }

    @Test fun surfaceWithOverscanOffIsNotZoomed() {
        val v = AspectRatioSurfaceView(RuntimeEnvironment.getApplication())
        v.setSourceSize(1280, 720)
        v.overscanEnabled = false
        v.measure(MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1200, MeasureSpec.EXACTLY))
        assertEquals(1920 to 1200, v.measuredWidth to v.measuredHeight)
    }
}
