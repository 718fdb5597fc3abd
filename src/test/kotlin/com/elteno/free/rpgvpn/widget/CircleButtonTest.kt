/*
 * Checks CircleButton under Robolectric with native graphics. Each test builds a view from the
 * shared layoutAttributes, lays it out with layOut, and then reads pixels from drawn bitmaps or
 * private fields through reflection. Pixel checks sample the row through the centre, so expected
 * values depend on the 320 px default size.
 */
package com.elteno.free.rpgvpn.widget

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.elteno.free.rpgvpn.widget.CircleButton.Companion.STATE_ACTIVE
import com.elteno.free.rpgvpn.widget.CircleButton.Companion.STATE_ALERT
import com.elteno.free.rpgvpn.widget.CircleButton.Companion.STATE_IDLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleButtonTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun button(state: Int, size: Int = 320) =
        layOut(CircleButton(context, layoutAttributes()), size).apply { viewState = state }

    /**
     * Reads a private field by name through reflection. The cast is unchecked, so a wrong T only
     * fails where the value is used, and a renamed field throws NoSuchFieldException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> CircleButton.field(name: String) =
        CircleButton::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    private fun CircleButton.waves() = field<List<Float>>("wavePositions")

    /** The pixel r to the right of the centre. */
    private fun Bitmap.at(r: Int) = getPixel(width / 2 + r, height / 2)

    @Test
    fun buildsFromLayoutAttributesOrDefaults() {
        val fromLayout = CircleButton(context, layoutAttributes())
        // At the default density 1dp is 1 px, so 40dp by 30dp gives icon bounds of 40 by 30.
        assertEquals(Rect(0, 0, 40, 30), fromLayout.field<Drawable>("icon").bounds)
        assertEquals(12, fromLayout.field<Int>("circleWidth"))
        assertEquals(0xFF00C853.toInt(), fromLayout.field<Int>("waveColor"))
        assertEquals(3, fromLayout.field<Int>("waveWidth"))

        // With no attribute set, the view falls back to its defaults, including having no icon.
        val fromCode = CircleButton(context)
        assertNull(fromCode.field<Drawable?>("icon"))
        assertEquals(10, fromCode.field<Int>("circleWidth"))
        assertEquals(0xFFE1E1E1.toInt(), fromCode.field<Int>("waveColor"))
        assertEquals(1, fromCode.field<Int>("waveWidth"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun layoutWidthsInDpAreScaledOnce() {
        val view = CircleButton(context, layoutAttributes())
        // xhdpi scales by 2, so 12dp becomes 24 and 3dp becomes 6. Scaling twice would give 48 and
        // 12.
        assertEquals(24, view.field<Int>("circleWidth"))
        assertEquals(6, view.field<Int>("waveWidth"))
    }

    @Test
    fun idleDrawsIconRingHaloAndFaintFixedWaves() {
        val view = button(STATE_IDLE)
        // The second bitmap is the one checked, and the waves still read 0.5 and 1 afterwards, so
        // idle drawing leaves them in place.
        drawn(view)
        val bitmap = drawn(view)
        assertEquals(0xFF, Color.alpha(bitmap.at(0)))
        assertEquals(0x26D7D7D7, bitmap.at(140))
        assertEquals(0x46D7D7D7, bitmap.at(100))
        assertTrue(Color.alpha(bitmap.at(74)) > 0x46 + 0x40)
        assertTrue(Color.alpha(bitmap.at(159)) > 0x26)
        assertEquals(listOf(0.5f, 1f), view.waves())
        assertFalse(view.isDirty)
    }

    @Test
    fun activeDrawsGlowingRingAndMovingFadingWaves() {
        val view = button(STATE_ACTIVE)
        val bitmap = drawn(view)
        assertEquals(0xFF4800FF.toInt(), bitmap.at(74))
        assertEquals(0x4800FF, bitmap.at(85) and 0xFFFFFF)
        assertTrue(Color.alpha(bitmap.at(85)) in 0x40..0xF0)
        assertEquals(0x7F4800FF, bitmap.at(120))
        assertEquals(0x33, Color.alpha(bitmap.at(159)))
        // Starting from 0.5 and 1, one draw adds 0.008 to each: 0.5 becomes 0.508, and 1.008 wraps
        // to 0.008. Rounding to three places absorbs float error.
        assertEquals(listOf(0.508f, 0.008f), view.waves().map { Math.round(it * 1000) / 1000f })
        assertTrue(view.isDirty)
    }

    @Test
    fun alertDrawsShadowDiscsRedGlowFixedWavesAndLabel() {
        val view = button(STATE_ALERT)
        val bitmap = drawn(view)
        assertEquals(0x8CFF000B.toInt(), bitmap.at(150))
        assertEquals(0xFF3B0003.toInt(), bitmap.at(50))
        assertEquals(0xFF0000, bitmap.at(74) and 0xFF0000)
        assertTrue(Color.alpha(bitmap.at(90)) > Color.alpha(bitmap.at(110)))
        // Samples a band 30 to 36 px below the centre, spanning 30 px either side of it.
        val label = (190..196).flatMap { y -> (130..190).map { x -> bitmap.getPixel(x, y) } }
        assertTrue(label.any { Color.green(it) > 0xC0 && Color.blue(it) < 0x80 })
        assertEquals(listOf(0.5f, 1f), view.waves())
    }

    @Test
    fun viewStateKeepsActiveWavesResetsTheOthersAndSetsIconLevel() {
        // Setting active again keeps the moved waves. Alert and idle put the waves back at 0.5 and
        // 1, and the icon level follows the state as 1, 2 and 0.
        val view = button(STATE_ACTIVE)
        val icon = view.field<Drawable>("icon")
        drawn(view)
        val moved = view.waves().toList()
        view.viewState = STATE_ACTIVE
        assertEquals(moved, view.waves())
        assertEquals(1, icon.level)
        view.viewState = STATE_ALERT
        assertEquals(listOf(0.5f, 1f), view.waves())
        assertEquals(2, icon.level)
        view.viewState = STATE_ACTIVE
        drawn(view)
        view.viewState = STATE_IDLE
        assertEquals(listOf(0.5f, 1f), view.waves())
        assertEquals(0, icon.level)
    }

    @Test
    fun resizeRebuildsTheGlowForTheNewSize() {
        // The view is laid out at 320 and then at 200. (100, 42) is 58 px above the new centre.
        val view = layOut(button(STATE_ACTIVE), 200)
        val glow = drawn(view).getPixel(100, 42)
        assertEquals(0x4800FF, glow and 0xFFFFFF)
        assertTrue(Color.alpha(glow) > 0x40)
    }

    @Test
    @Config(qualifiers = "tvdpi")
    fun dpToPxRoundsToNearestPixel() {
        val view = CircleButton(context)
        // tvdpi density is 1.33: 1dp gives 1.33, which rounds to 1, and 2dp gives 2.66, which
        // rounds to 3 where truncation would give 2.
        assertEquals(1, view.dpToPx(1f))
        assertEquals(3, view.dpToPx(2f))
    }

    @Test
    fun advanceWaveStepsWrapsAndHoldsWhenNotPulsing() {
        val view = button(STATE_ACTIVE)
        // Each step adds 0.008, and 0.996 reaches 1.004, which wraps to 0.004. In the alert state
        // the position comes back unchanged.
        assertEquals(0.508f, view.advanceWave(0.5f), 1e-6f)
        assertEquals(0.004f, view.advanceWave(0.996f), 1e-6f)
        view.viewState = STATE_ALERT
        assertEquals(0.5f, view.advanceWave(0.5f), 0f)
    }
}
