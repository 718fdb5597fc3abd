/*
 * Draws a round, state-driven button on a Canvas. It draws a stroked main ring, a centred drawable
 * and expanding wave rings, and, depending on state, a radial glow, translucent halo discs, shaded
 * backing discs and a text label. Assigning viewState is the one entry point for state changes:
 * its setter rewrites the colours, the wave positions and the glowing and pulsing flags. onDraw
 * then sends each frame to one routine per state, which layers the draw helpers in a fixed order.
 * The glow shaders stay null until onSizeChanged builds them from the view's size, and only the
 * active state animates, by advancing the waves and invalidating again.
 */
package com.elteno.free.rpgvpn.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.elteno.free.rpgvpn.R

class CircleButton : View {
    companion object {
        /**
         * The only values onDraw and the viewState setter act on; each is also passed to the icon
         * drawable as its level.
         */
        const val STATE_IDLE = 0
        const val STATE_ACTIVE = 1
        const val STATE_ALERT = 2
    }

    /**
     * There is one Paint per layer, so styles set once in the constructor persist, though the draw
     * helpers still change colour, stroke width and shader on every frame.
     */
    private val circlePaint = Paint()
    private val textPaint = Paint()
    private val wavePaint = Paint()
    private val haloPaint = Paint()
    private val shadowPaint = Paint()

    private var icon: Drawable? = null
    private var iconWidth = 0
    private var iconHeight = 0

    private var glowing = false
    private var pulsing = false
    /**
     * Property initializers do not run setters, so the paint's stroke width is applied only when
     * the constructor reassigns this.
     */
    private var waveWidth: Int = dpToPx(1f)
        /**
         * 波纹宽度
         */
        set(value) {
            field = value
            wavePaint.strokeWidth = value.toFloat()
            invalidate()
        }

    /**
     * The initial value reaches wavePaint only once the setter runs, which the constructor's
     * viewState assignment triggers.
     */
    private var waveColor: Int = resources.getColor(R.color.color_E1E1E1, null)
        /**
         * 波纹颜色
         */
        set(value) {
            field = value
            wavePaint.color = value
            invalidate()
        }

    /**
     * Mirrors viewState into the drawable's level, so a level-aware icon can change its image per
     * state; with no icon it only requests a redraw.
     */
    private var coreLevel: Int = 0
        set(value) {
            field = value
            icon?.level = value
            invalidate()
        }

    /**
     * Fractions from 0 to 1 of the distance from the main ring (radius width/4) to the view edge
     * (width/2); the two entries start half a cycle apart.
     */
    private var wavePositions = mutableListOf(0.5f, 1F)
    /**
     * Growth per frame; at 0.008 a ring takes about 125 frames to cross the full distance.
     */
    private var waveStep = 0.008F

    private val waveAlphaFrom = 204
    private val waveAlphaTo = 51


    private var circleWidth: Int = dpToPx(10f)
        /**
         * 主圆圈大小
         */
        set(value) {
            field = value
            circlePaint.strokeWidth = value.toFloat()
            invalidate()
        }

    /**
     * The setter swaps the new gradient into circlePaint only when the paint already has a shader,
     * and assigning circleColor clears that shader.
     */
    private var circleGradient: LinearGradient = LinearGradient(
        0f,
        height / 4f,
        0f,
        height / 4f * 3,
        resources.getColor(R.color.color_F2F2F2_35, null),
        resources.getColor(R.color.color_8B8B8B_35, null),
        Shader.TileMode.CLAMP
    )
        /**
         * 主圆圈渐变
         */
        set(value) {
            field = value
            if (circlePaint.shader != null) {
                circlePaint.shader = value
            }
        }

    private var circleColor: Int = resources.getColor(R.color.color_4800FF, null)
        /**
         * 主圆圈颜色
         */
        set(value) {
            field = value
            circlePaint.color = value
            circlePaint.shader = null
            invalidate()
        }

    /**
     * These are null until onSizeChanged runs, and they are assigned to circlePaint only for the
     * glow pass.
     */
    private var activeGlow: RadialGradient? = null
    private var alertGlow: RadialGradient? = null


    /**
     * Idle and alert restart the waves at 0.5 and 1, while active keeps the current positions and
     * turns pulsing on. A value other than the three constants only updates coreLevel and redraws,
     * and onDraw then draws nothing.
     */
    var viewState = STATE_IDLE
        set(value) {
            field = value
            coreLevel = value
            when (viewState) {
                STATE_IDLE -> {
                    waveColor = resources.getColor(R.color.color_E1E1E1, null)
                    wavePositions = mutableListOf(0.5f, 1f)
                    circleColor = resources.getColor(R.color.white_50, null)
                    glowing = false
                    pulsing = false
                }

                STATE_ACTIVE -> {
                    waveColor = resources.getColor(R.color.color_4800FF, null)
                    circleColor = resources.getColor(R.color.color_4800FF, null)
                    glowing = true
                    pulsing = true
                }

                STATE_ALERT -> {
                    waveColor = resources.getColor(R.color.color_FF000B_85, null)
                    circleColor = resources.getColor(R.color.color_FF000B_85, null)
                    wavePositions = mutableListOf(0.5f, 1f)
                    glowing = true
                    pulsing = false
                }
            }
            invalidate()
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.textViewStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The array is recycled at the end of the constructor, after every attribute has been
        // read.
        val a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton, defStyleAttr, 0)
        icon = a.getDrawable(R.styleable.CircleButton_iconSrc)
        // Width and height fall back to the drawable's intrinsic size; bounds start at the origin,
        // so drawIcon only has to translate to centre it.
        icon?.let {
            iconWidth = a.getDimensionPixelSize(R.styleable.CircleButton_iconWidth, it.intrinsicWidth)
            iconHeight = a.getDimensionPixelSize(R.styleable.CircleButton_iconHeight, it.intrinsicHeight)
            it.setBounds(0, 0, iconWidth, iconHeight)
        }
        wavePaint.style = Paint.Style.STROKE
        wavePaint.isAntiAlias = true
        waveWidth = a.getDimensionPixelSize(R.styleable.CircleButton_waveWidth, dpToPx(1f))
        // Runs the idle setup for the initial state; the layout's wave colour below overrides it.
        viewState = STATE_IDLE
        waveColor = a.getColor(R.styleable.CircleButton_waveColor, waveColor)

        circlePaint.style = Paint.Style.STROKE
        circlePaint.isAntiAlias = true
        circleWidth = a.getDimensionPixelSize(R.styleable.CircleButton_circleWidth, dpToPx(10f))

        haloPaint.style = Paint.Style.FILL
        haloPaint.isAntiAlias = true

        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true

        textPaint.style = Paint.Style.FILL
        textPaint.isAntiAlias = true
        textPaint.textSize = dpToPx(8f).toFloat()
        textPaint.color = resources.getColor(R.color.color_FFFB37, null)
        textPaint.textAlign = Paint.Align.CENTER

        a.recycle()
    }

    /**
     * Adds waveStep and wraps past 1 by subtracting 1, so 0.996 becomes 0.004. With pulsing off
     * the position comes back unchanged, so alert waves stay where they are.
     */
    fun advanceWave(position: Float): Float {
        if (!pulsing) return position
        return if (position + waveStep <= 1) (position + waveStep) else (position + waveStep - 1)
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10dp gives 27.5 + 0.5, which is 28 px.
     */
    fun dpToPx(dp: Float) = (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A radius of width/4 - circleWidth/2 puts the stroke's outer edge at width/4; with width 400
     * and a 30 px stroke, the ring spans 70 to 100.
     */
    fun drawMainCircle(canvas: Canvas) {
        // Reset on every call because the glow pass below widens the stroke.
        circlePaint.strokeWidth = circleWidth.toFloat()
        canvas.drawCircle(
            width / 2f,
            height / 2f,
            width / 4f - circleWidth / 2f,
            circlePaint
        )
        // A stroke of width/16 centred at width/4 + width/32 spans exactly to the gradient's
        // radius. With width 400 it covers 100 to 125, so the 0.8 stop (radius 100) falls on its
        // inner edge and the glow fades to transparent at 125.
        if (glowing) {
            val originShader = circlePaint.shader
            if (STATE_ALERT == viewState) {
                circlePaint.shader = alertGlow
            } else {
                circlePaint.shader = activeGlow
            }
            circlePaint.strokeWidth = width / 16f
            canvas.drawCircle(
                width / 2f,
                height / 2f,
                width / 4f + width / 32f,
                circlePaint
            )
            // Restored so the next frame's main ring uses the paint's previous shader.
            circlePaint.shader = originShader
        }
    }


    /**
     * Three filled discs of shrinking radius (width/2, 3·width/8, width/4 - 8 px), each drawn over
     * the one before; drawAlertState paints them first, so every other layer sits on top.
     */
    fun drawShadow(canvas: Canvas) {
        shadowPaint.color = resources.getColor(R.color.color_FF000B_55, null)
        canvas.drawCircle(
            width / 2f,
            height / 2f,
            width / 2f,
            shadowPaint
        )
        shadowPaint.color = resources.getColor(R.color.color_FF000B_33, null)
        canvas.drawCircle(
            width / 2f,
            height / 2f,
            width * 3 / 8f,
            shadowPaint
        )
        shadowPaint.color = resources.getColor(R.color.color_3B0003, null)
        canvas.drawCircle(
            width / 2f,
            height / 2f,
            width / 4f - 8f,
            shadowPaint
        )
    }

    fun drawIcon(canvas: Canvas) {
        icon?.let {
            // Save and restore keep the translation from shifting later layers.
            canvas.save()
            canvas.translate((width / 2f - iconWidth / 2f), (height / 2f - iconHeight / 2f))
            it.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Both discs use the same colour, so the area inside 3·width/8 gets two layers; drawIdleState
     * draws them after the icon and ring, so they lie over both.
     */
    fun drawHalo(canvas: Canvas) {
        haloPaint.color = resources.getColor(R.color.color_D8D8D8_15, null)
        canvas.drawCircle(
            width / 2f,
            height / 2f,
            width * 3 / 8f,
            haloPaint
        )

        haloPaint.color = resources.getColor(R.color.color_D8D8D8_15, null)
        canvas.drawCircle(
            width / 2f,
            height / 2f,
            width / 2f,
            haloPaint
        )
    }

    fun drawWaves(canvas: Canvas) {
        // The radius runs width/4 + width/4 × wave, so wave 0 sits on the main ring and wave 1 at
        // the view edge.
        wavePositions.forEachIndexed { i, wave ->
            if (viewState == STATE_IDLE) {
                // Idle uses fixed faint alphas and never advances the positions.
                wavePaint.alpha = if (i == 0) 13 else 8
                canvas.drawCircle(
                    width / 2f,
                    height / 2f,
                    width / 4f + width / 4f * wave,
                    wavePaint
                )
            } else {
                // Alpha is 204 - 153 × wave, so wave 0.5 gives 127 and wave 1 gives 51; setting it
                // after waveColor overrides the colour's own alpha.
                wavePaint.alpha = (waveAlphaFrom + (waveAlphaTo - waveAlphaFrom) * wave).toInt()
                canvas.drawCircle(
                    width / 2f,
                    height / 2f,
                    width / 4f + width / 4f * wave,
                    wavePaint
                )
                // Writing by index inside forEachIndexed changes only values, never the list's
                // size, so the iteration stays valid.
                wavePositions[i] = advanceWave(wavePositions[i])
            }
        }
    }

    fun drawIdleState(canvas: Canvas) {
        drawIcon(canvas)
        drawMainCircle(canvas)
        drawHalo(canvas)
        drawWaves(canvas)
    }

    /**
     * Centre-aligned at width/2 with integer division for the baseline: height 400 gives 400 - 133
     * - 18, which is 249.
     */
    fun drawLabel(canvas: Canvas) {
        val text = resources.getString(R.string.tap_to_stop)
        canvas.drawText(
            text, (width / 2).toFloat(), (height - height / 3 - 18).toFloat(), textPaint
        )

    }

    fun drawActiveState(canvas: Canvas) {
        drawIcon(canvas)
        drawMainCircle(canvas)
        drawWaves(canvas)
        // Requests the next frame at once, which keeps the waves moving while the state stays
        // active.
        invalidate()
    }

    fun drawAlertState(canvas: Canvas) {
        drawShadow(canvas)
        drawIcon(canvas)
        drawMainCircle(canvas)
        drawWaves(canvas)
        drawLabel(canvas)
    }

    public override fun onDraw(canvas: Canvas) {
        when (viewState) {
            STATE_IDLE -> drawIdleState(canvas)
            STATE_ACTIVE -> drawActiveState(canvas)
            STATE_ALERT -> drawAlertState(canvas)
        }
    }

    /**
     * width and height already hold the new size here. Each glow keeps its colour up to 80% of the
     * radius width/4 + width/16 and fades to transparent at that radius.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        circleGradient = LinearGradient(
            0f,
            height / 4f,
            0f,
            height / 4f * 3,
            resources.getColor(R.color.color_F2F2F2_35, null),
            resources.getColor(R.color.color_8B8B8B_35, null),
            Shader.TileMode.CLAMP
        )
        activeGlow = RadialGradient(
            width / 2f,
            height / 2f,
            width / 4f + width / 16f,
            intArrayOf(
                resources.getColor(R.color.color_4800FF_80, null),
                resources.getColor(R.color.transparent, null)
            ),
            floatArrayOf(0.8F, 1F),
            Shader.TileMode.CLAMP
        )
        alertGlow = RadialGradient(
            width / 2f,
            height / 2f,
            width / 4f + width / 16f,
            intArrayOf(
                resources.getColor(R.color.color_FF000B_85, null),
                resources.getColor(R.color.transparent, null)
            ),
            floatArrayOf(0.8F, 1F),
            Shader.TileMode.CLAMP
        )
    }
}
