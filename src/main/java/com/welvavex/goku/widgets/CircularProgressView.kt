/*
 * Draws a percentage as a ring: a grey full-circle track, then an arc over it that starts at the
 * top and grows clockwise, painted in the ringColor attribute or, when that is 0, in a vertical
 * two-stop gradient, with optional bold text centred inside. Styled attributes are read once in
 * init. setProgress, setDisplayValue and setTextSize each store a value and call invalidate, so
 * onDraw picks up every change. onDraw reuses one Paint and resets its style, shader and colour
 * before each drawing step.
 */
package com.welvavex.goku.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.welvavex.goku.R

class CircularProgressView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var mRingWidth = DEFAULT_RING_WIDTH
    private var mTextSize = DEFAULT_TEXT_SIZE

    private var mProgress: Float = 0.0f

    private var mDisplayValue: String? = null

    private var mTextColor: Int = Color.BLACK

    /**
     * 0 means the attribute was absent, and onDraw then uses the gradient; a colour whose int
     * value is 0, such as Color.TRANSPARENT, takes the same path.
     */
    private var mRingColor: Int = 0

    private val mPaint: Paint = Paint()

    private var mArcElements = RectF() // bounding boxes
    private val mRec = Rect()// text box

    /**
     * Built on the first gradient draw from that draw's top and bottom, then reused on later
     * draws.
     */
    private var mShader: LinearGradient? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView)
        mRingColor = a.getColor(R.styleable.CircularProgressView_ringColor,0)
        mRingWidth = a.getDimension(R.styleable.CircularProgressView_ringWidth, DEFAULT_RING_WIDTH.toFloat()).toInt()
        setDisplayValue(a.getString(R.styleable.CircularProgressView_displayValue))
        setTextSize(a.getDimension(R.styleable.CircularProgressView_textSize, DEFAULT_TEXT_SIZE))
        mTextColor = a.getColor(R.styleable.CircularProgressView_textColor, Color.BLACK)
        a.recycle()

        mPaint.isAntiAlias = true

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Integer maths: a 200x300 canvas with ring width 20 gives 200/2 - 10 = 90, so left = 60
        // and top = 10, and after the 10 inset the arc box is (70, 20, 230, 180), which keeps the
        // whole stroke inside the view.
        val radius = (Math.min(canvas.height, canvas.width) / 2 - mRingWidth / 2).toFloat()
        val left = (canvas.width - radius * 2f) / 2f
        val right = left + radius * 2f
        val top = (canvas.height - radius * 2f) / 2f
        val bottom = top + radius * 2f
        val inset = (mRingWidth / 2).toFloat()

        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = mRingWidth.toFloat()
        mPaint.strokeCap = Paint.Cap.ROUND

        mArcElements.set(left + inset, top + inset, right - inset, bottom - inset)

        // The gradient of an earlier draw is cleared, so the track is grey.
        mPaint.shader = null
        mPaint.color = Color.GRAY
        canvas.drawArc(mArcElements, 0f, PROGRESS_FACTOR, false, mPaint)

        if(mRingColor!=0){
            mPaint.color = mRingColor
            // mProgress is a percentage: 25 gives 25 * 3.6 = 90 degrees, sweeping from -90, the
            // twelve o'clock position, to three o'clock.
            canvas.drawArc(mArcElements, -90f, mProgress * (360f / 100f), false, mPaint)
        }
        else{
            if (mShader == null) {
                mShader = LinearGradient(
                    0f,
                    0f + top,
                    0f,
                    0f + bottom,
                    intArrayOf(Color.parseColor("#B4ED50"), Color.parseColor("#429321")),
                    null,
                    Shader.TileMode.CLAMP
                )
            }
            mPaint.shader = mShader
            canvas.drawArc(mArcElements, -90f, mProgress * (360f / 100f), false, mPaint)
        }

        if (!mDisplayValue.isNullOrEmpty()) {
            mPaint.shader = null
            mPaint.style = Paint.Style.FILL
            mPaint.color = mTextColor

            mPaint.textSize = mTextSize
            mPaint.typeface = Typeface.DEFAULT_BOLD
            // The bounds depend on the text size and bold typeface set just above, so they must be
            // measured after those.
            mPaint.getTextBounds(mDisplayValue, 0, mDisplayValue!!.length, mRec)

            // x centres the measured width, and y is the baseline, placed half the text height
            // below the centre so the glyphs sit roughly centred vertically.
            canvas.drawText(
                mDisplayValue!!,
                (canvas.width - mRec.width()) / 2.0f,
                ((canvas.height + mRec.height()) / 2.0f),
                mPaint
            )
        }
    }

    fun setProgress(progress: Float) {
        mProgress = progress
        invalidate()
    }

    fun setDisplayValue(value: String?){
        mDisplayValue = value
        invalidate()
    }

    fun setTextSize(textSize: Float) {
        mTextSize = textSize
        invalidate()
    }

    fun getProgress(): Float {
        return mProgress
    }


    fun getDisplayValue(): String? {
        return mDisplayValue
    }


    fun getTextSize(): Float {
        return mTextSize
    }


    companion object {
        private const val DEFAULT_RING_WIDTH = 20 // as pixels

        private const val DEFAULT_TEXT_SIZE = 32f // as pixels

        val PROGRESS_FACTOR = -360f
    }
}
