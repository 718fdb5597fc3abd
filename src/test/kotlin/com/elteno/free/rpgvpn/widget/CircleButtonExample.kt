package com.elteno.free.rpgvpn.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.elteno.free.rpgvpn.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's part, run under Robolectric: a CircleButton built from a layout's attributes, laid out
 * at 320 × 320 and drawn in each state to target/example/idle.png, active.png and alert.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleButtonExample {
    @Test
    fun drawEachState() {
        val button = layOut(CircleButton(RuntimeEnvironment.getApplication(), layoutAttributes()), 320)
        val folder = File("target/example").apply { mkdirs() }
        val states = listOf(
            "idle" to CircleButton.STATE_IDLE,
            "active" to CircleButton.STATE_ACTIVE,
            "alert" to CircleButton.STATE_ALERT
        )
        for ((name, state) in states) {
            button.viewState = state
            val file = File(folder, "$name.png")
            file.outputStream().use { drawn(button).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(file.absolutePath)
        }
    }
}

/** What a layout gives the view: an icon and the custom attributes. */
fun layoutAttributes(): AttributeSet = Robolectric.buildAttributeSet()
    .addAttribute(R.attr.iconSrc, "@android:drawable/ic_media_play")
    .addAttribute(R.attr.iconWidth, "40dp")
    .addAttribute(R.attr.iconHeight, "30dp")
    .addAttribute(R.attr.circleWidth, "12dp")
    .addAttribute(R.attr.waveColor, "#FF00C853")
    .addAttribute(R.attr.waveWidth, "3dp")
    .build()

/** Measures and lays the view out at size × size, as its parent would. */
fun layOut(button: CircleButton, size: Int) = button.apply {
    val spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
    measure(spec, spec)
    layout(0, 0, size, size)
}

fun drawn(view: View): Bitmap =
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
