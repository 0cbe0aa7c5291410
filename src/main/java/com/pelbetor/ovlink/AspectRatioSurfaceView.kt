/*
 * Sizes a SurfaceView to a video box chosen by an aspect mode, so the view itself becomes the
 * letterboxed, stretched or fixed-ratio picture area. The companion's measureVideoBox does the
 * pure arithmetic and can be called from outside. onMeasure passes it the measured space, the
 * current mode, the source size and the overscan switch. Each setter ignores unchanged or invalid
 * input and otherwise calls requestLayout, so the box is recomputed only on the next measure pass.
 * clipManaged skips the box and takes the whole space.
 */
package com.pelbetor.ovlink

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

/**
 * MediaCodec が出力する画面へ任意の映像比を当てはめる [SurfaceView]。
 */
class AspectRatioSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr) {


    /**
     * Mode numbers double as indexes into ASPECT_LABELS, ASPECT_SHORT and FIXED_RATIO, so the
     * three arrays must keep the same order and ASPECT_COUNT entries.
     */
    companion object {
        const val ASPECT_SOURCE = 0
        const val ASPECT_FILL = 1
        const val ASPECT_16_9 = 2
        const val ASPECT_4_3 = 3
        const val ASPECT_21_9 = 4
        const val ASPECT_COUNT = 5

        val ASPECT_LABELS =
            arrayOf(
                "歪みなし  (映像そのままの比・黒帯あり)",
                "画面いっぱい  (黒帯なし・少し横に伸びる)",
                "16:9",
                "4:3",
                "21:9  (シネスコ)",
            )

        val ASPECT_SHORT =
            arrayOf(
                "歪みなし",
                "いっぱい",
                "16:9",
                "4:3",
                "21:9",
            )

        /**
         * Zero marks modes with no fixed ratio; measureVideoBox handles SOURCE and FILL before
         * reading this table, and any zero read here falls back to the full area.
         */
        private val FIXED_RATIO =
            doubleArrayOf(
                0.0,
                0.0,
                16.0 / 9.0,
                4.0 / 3.0,
                21.0 / 9.0,
            )

        /** Size of the video box for [mode], fitted inside ([availW], [availH]) and optionally zoomed for overscan. */
        fun measureVideoBox(
            mode: Int,
            srcW: Int,
            srcH: Int,
            availW: Int,
            availH: Int,
            withOverscan: Boolean = true,
        ): Pair<Int, Int> {
            // Zero or negative space is returned unchanged, with no zoom.
            if (availW <= 0 || availH <= 0) return availW to availH

            val zoom = if (withOverscan) overscanZoom(srcW) else 1.0

            if (mode == ASPECT_FILL) {
                return zoom(zoom, availW to availH)
            }

            val targetRatio =
                when {
                    mode == ASPECT_SOURCE -> {
                        if (srcW <= 0 || srcH <= 0) return zoom(zoom, availW to availH)
                        srcW.toDouble() / srcH.toDouble()
                    }
                    mode in FIXED_RATIO.indices -> FIXED_RATIO[mode]
                    else -> 0.0
                }
            if (targetRatio <= 0.0) return zoom(zoom, availW to availH)

            // Space wider than the target keeps the full height and narrows the width; otherwise
            // it keeps the full width and reduces the height. Example: 1920x1200 at 16:9 gives 1.6
            // < 1.78, so h = 1920/1.78 = 1080 and the box is 1920x1080; with srcW 720 the zoom
            // 720/714 makes it 1936x1089, slightly larger than the space.
            return if (availW.toDouble() / availH > targetRatio) {
                val w = (availH * targetRatio).toInt()
                zoom(zoom, w to availH)
            } else {
                val h = (availW / targetRatio).toInt()
                zoom(zoom, availW to h)
            }
        }

        // 元映像の幅のうち画面外へ押し出すピクセル数
        private const val OVERSCAN_SRC_PX = 6

        // OVERSCAN_SRC_PX 分を画面外へ押し出す拡大率。極端に狭い映像では拡大しない。
        private fun overscanZoom(srcW: Int): Double {
            // Widths of 24 or less, including the unknown width 0, get no zoom; otherwise srcW-6
            // source pixels are stretched across the full box width.
            if (srcW <= OVERSCAN_SRC_PX * 4) return 1.0
            return srcW.toDouble() / (srcW - OVERSCAN_SRC_PX).toDouble()
        }

        private fun zoom(
            z: Double,
            p: Pair<Int, Int>,
        ): Pair<Int, Int> =
            (p.first * z).toInt() to (p.second * z).toInt()
    }

    // WHAT: 映像比モードの現在値。範囲外は ASPECT_FILL に丸める。
    // KEY POINT:
    //   ・同じ値のときは何もしない（余計に requestLayout しない）。
    //   ・値が変わったときだけ requestLayout を呼び、実際のサイズ計算を onMeasure に任せる。
    var displayAspect: Int = ASPECT_FILL
        set(mode) {
            // Out-of-range modes become ASPECT_FILL, so measureVideoBox only sees 0 until
            // ASPECT_COUNT from this view.
            val m = if (mode in 0 until ASPECT_COUNT) mode else ASPECT_FILL
            if (m == field) return
            field = m
            requestLayout() // onMeasure が走り、レターボックス比を再計算する
        }

    // 映像の元サイズ。未取得中は 0。
    // ASPECT_SOURCE（映像比モード）でこの値をアスペクト比に使う。
    var sourceWidth = 0
        private set
    var sourceHeight = 0
        private set

    /** [width]×[height] が正のときだけサイズを更新して再レイアウトする。 */
    fun setSourceSize(
        width: Int,
        height: Int,
    ) {
        // Non-positive sizes are ignored, so 0 keeps meaning not known yet and SOURCE mode fills
        // the whole area until a real size arrives.
        if (width <= 0 || height <= 0) return
        if (width == sourceWidth && height == sourceHeight) return
        sourceWidth = width
        sourceHeight = height
        requestLayout() // onMeasure で比が変わっていれば再計算する
    }

    /** true のとき、onMeasure は比を当てはめず、与えられた領域をそのまま使う。 */
    var clipManaged = false

    // 変更時は親ごと再レイアウトする。
    var overscanEnabled: Boolean = true
        set(v) {
            if (field == v) return
            field = v
            (parent as? View)?.requestLayout()
            requestLayout()
        }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Sizes are read whatever the spec mode; when either is zero the result of super.onMeasure
        // stays.
        val availW = MeasureSpec.getSize(widthMeasureSpec)
        val availH = MeasureSpec.getSize(heightMeasureSpec)
        if (availW == 0 || availH == 0) return

        if (clipManaged) {
            // 切り抜きは外側で管理するので全域を使う
            setMeasuredDimension(availW, availH)
            return
        }

        // 映像比モードに合わせた枠に収める
        val (w, h) =
            measureVideoBox(
                mode = displayAspect,
                srcW = sourceWidth,
                srcH = sourceHeight,
                availW = availW,
                availH = availH,
                withOverscan = overscanEnabled,
            )
        setMeasuredDimension(w, h)
    }
}
