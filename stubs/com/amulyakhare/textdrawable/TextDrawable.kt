// Stand-in for the TextDrawable library (com.amulyakhare:TextDrawable, not on Maven Central): a
// round drawable of one colour with a short text in its middle, built through the library's
// builder calls that the app makes (builder, beginConfig, textColor, fontSize, bold,
// endConfig, buildRound).
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class TextDrawable private constructor(
    private val text: String,
    color: Int,
    textColor: Int,
    private val fontSize: Int,
    bold: Boolean
) : Drawable() {

    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = textColor
        textAlign = Paint.Align.CENTER
        isFakeBoldText = bold
    }

    override fun draw(canvas: Canvas) {
        val r = bounds
        canvas.drawOval(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), shapePaint)
        textPaint.textSize = if (fontSize > 0) fontSize.toFloat() else minOf(r.width(), r.height()) / 2f
        val y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, r.exactCenterX(), y, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        shapePaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        shapePaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    class Builder internal constructor() {
        private var textColor = 0xFFFFFFFF.toInt()
        private var fontSize = -1
        private var bold = false

        fun beginConfig(): Builder = this
        fun textColor(color: Int): Builder = apply { textColor = color }
        fun fontSize(size: Int): Builder = apply { fontSize = size }
        fun bold(): Builder = apply { bold = true }
        fun endConfig(): Builder = this

        fun buildRound(text: String, color: Int): TextDrawable =
            TextDrawable(text, color, textColor, fontSize, bold)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
