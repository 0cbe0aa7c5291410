/*
 * Loads one glyph sheet from the assets once, at construction, decoding it unscaled as ARGB_8888.
 * draw maps a glyph index to its 12x18 cell and copies that cell into the given destination
 * rectangle with nearest-neighbour sampling. If loading throws or decoding returns null, sheet
 * stays null, ready is false and draw does nothing.
 */
package com.pelbetor.ovlink

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

/**
 * OSD フォント（各グリフ 12x18）。
 * assets/osd_font.png（最大 512 グリフ）を 1 枚ロードする。
 * シート列 = index % 16 (×12px)、行 = index / 16 (×18px)。
 * 1 枚シートから srcRect→dstRect で canvas に描く。
 */
class OsdFont(context: Context) {
    private val paint = Paint().apply {
        isFilterBitmap = false // ニアレスト
        isAntiAlias = false
        isDither = false
    }
    /**
     * Reused and overwritten by every draw call, so no rectangle is allocated per glyph.
     */
    private val src = Rect()

    private val sheet: Bitmap? = try {
        context.assets.open(ASSET).use { s ->
            val opts = BitmapFactory.Options().apply {
                inScaled = false // 画像は 1:1 で使う
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeStream(s, null, opts)
        }
    } catch (e: Exception) {
        Log.w(TAG, "OSD フォントを読めなかった($ASSET)。ASCII で描画する", e)
        null
    }

    init {
        sheet?.let { Log.i(TAG, "OSD フォント読込: ${it.width}x${it.height}") }
    }

    val ready: Boolean get() = sheet != null

    /** glyph index の 1 グリフを dst に描画。範囲外やシート外のグリフは描かない。 */
    fun draw(canvas: Canvas, glyph: Int, dst: RectF) {
        val bmp = sheet ?: return
        if (glyph < 0 || glyph >= GLYPH_COUNT) return
        // For example, glyph 37 is in column 5 and row 2, so gx is 60, gy is 36 and the source
        // rectangle is (60,36)-(72,54).
        val gx = (glyph % SHEET_COLS) * GLYPH_W
        val gy = (glyph / SHEET_COLS) * GLYPH_H
        // All 512 glyphs need 32 rows, or 576 px; on a shorter sheet, glyphs whose row falls past
        // the bottom are skipped.
        if (gy + GLYPH_H > bmp.height) return
        src.set(gx, gy, gx + GLYPH_W, gy + GLYPH_H)
        canvas.drawBitmap(bmp, src, dst, paint)
    }

    companion object {
        private const val TAG = "OVLink"
        private const val ASSET = "osd_font.png"
        const val GLYPH_W = 12
        const val GLYPH_H = 18
        const val GLYPH_COUNT = 512
        private const val SHEET_COLS = 16
    }
}
