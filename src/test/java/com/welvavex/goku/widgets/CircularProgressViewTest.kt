package com.welvavex.goku.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircularProgressViewTest {

    @Test
    fun theGradientRingKeepsItsGreyTrackWhenDrawnAgain() {
        val view = CircularProgressView(RuntimeEnvironment.getApplication()) // no ring colour: the gradient
        view.setProgress(25f)
        view.layout(0, 0, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (draw in 1..2) {
            view.draw(Canvas(bitmap))
            assertEquals(Color.GRAY, bitmap.getPixel(20, 100)) // the ring's left side, outside the 25 % arc
        }
    }
}
