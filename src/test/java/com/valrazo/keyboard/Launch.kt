package com.valrazo.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.valrazo.keyboard.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app the way its host does, under Robolectric; not part of `mvn test`. Run it with
 *   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dtext="hi there"
 * It shows the keyboard on a text field, types the text by touching its keys, prints what the
 * field holds and writes target/keyboard.png and target/settings.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Launch {
    @Test
    fun launch() {
        val k = Kit()
        k.type(System.getProperty("text") ?: "hi there")
        println("Field: " + k.text)
        shot(k.root, "target/keyboard.png")
        val settings = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val v = settings.window.decorView
        v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 800, 1600)
        shot(v, "target/settings.png")
    }

    private fun shot(v: View, path: String) {
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote $path")
    }
}
