/*
 * Places its drawable with a custom image matrix each time the frame is set. If the drawable is
 * wider than the view, it fills the height and overflows sideways. Otherwise it fills the width
 * and is centred vertically. It is also shifted left by the cropRatio attribute.
 */
package com.ralrorel.mobile.ui2.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.ralrorel.cyberb2c.R

class ScalingImageView @JvmOverloads constructor(context: Context,
        attrs: AttributeSet?, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * This is a fraction of the drawable's intrinsic width to shift left. It is 0 when the
     * attribute is absent.
     */
    private var cropRatio: Float = 0f

    init {
        initAttributes(context, attrs, defStyleAttr)
    }

    @SuppressLint("Recycle")
    private fun initAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val attrs = context.obtainStyledAttributes(attrs, R.styleable.ScalingImageView, defStyleAttr, 0)
        cropRatio = attrs.getFloat(0, 0f)
        attrs.recycle()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // Without a drawable, the current image matrix is left as it is.
        val d = drawable ?: return super.setFrame(l, t, r, b)
        val dWid = d.intrinsicWidth
        val dHei = d.intrinsicHeight
        val vWid = r - l - paddingLeft - paddingRight
        val vHei = b - t - paddingTop - paddingBottom
        var scale: Float
        var dy = 0f
        val matrix = Matrix()
        // The aspect ratios are compared by cross-multiplying. A 200x100 drawable in a 100x100
        // view gives scale 1 with a 100 px overflow to the right. A 100x200 drawable gives scale 1
        // and dy -50, so it is centred.
        if (dWid * vHei > vWid * dHei) {
            scale = vHei.toFloat() / dHei.toFloat()
        } else {
            scale = vWid.toFloat() / dWid.toFloat()
            dy = ((vHei - dHei * scale) * 0.5f)
        }
        matrix.setScale(scale, scale)
        // The shift uses the unscaled intrinsic width. The vertical offset is rounded to whole
        // pixels.
        matrix.postTranslate(-cropRatio * dWid, Math.round(dy).toFloat())
        imageMatrix = matrix
        return super.setFrame(l, t, r, b)
    }
}
