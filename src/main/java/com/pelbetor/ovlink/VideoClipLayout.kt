/*
 * Sizes itself to the video box fitted without overscan, but measures its first child, when that
 * is an AspectRatioSurfaceView, at the possibly larger overscan size. The child is placed
 * vertically centered, so any excess falls outside this layout's bounds. Without such a child it
 * lays out as a plain FrameLayout.
 */
package com.pelbetor.ovlink

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 映像 SurfaceView を縦方向中央に配置し、はみ出し分をこのレイアウトの枠で切り取るレイアウト。
 */
class VideoClipLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Only the first child is considered; any other view type yields null.
     */
    private val surface get() = if (childCount > 0) getChildAt(0) as? AspectRatioSurfaceView else null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availW = MeasureSpec.getSize(widthMeasureSpec)
        val availH = MeasureSpec.getSize(heightMeasureSpec)
        val sv = surface
        if (sv == null || availW <= 0 || availH <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Both boxes come from the same inputs; only the overscan setting differs, so descaled can
        // be larger than fitted.
        val fitted = AspectRatioSurfaceView.measureVideoBox(sv.displayAspect, sv.sourceWidth, sv.sourceHeight, availW, availH, withOverscan = false)
        val descaled = AspectRatioSurfaceView.measureVideoBox(sv.displayAspect, sv.sourceWidth, sv.sourceHeight, availW, availH, sv.overscanEnabled)
        sv.clipManaged = true
        sv.measure(
            MeasureSpec.makeMeasureSpec(descaled.first, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(descaled.second, MeasureSpec.EXACTLY)
        )
        // レイアウト自体はオーバースキャン無しの大きさに留める。
        setMeasuredDimension(fitted.first, fitted.second)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val sv = surface
        if (sv == null) {
            super.onLayout(changed, l, t, r, b)
            return
        }
        val cw = sv.measuredWidth
        val ch = sv.measuredHeight
        // For example, with height 600 and a child 660 tall, top is -30 and 30 px fall outside at
        // the top and the bottom; horizontally the child starts at 0, so extra width runs past the
        // right edge only.
        val top = (measuredHeight - ch) / 2   // 縦方向は中央に置く（上下のはみ出しを対称に）
        sv.layout(0, top, cw, top + ch)
    }
}
