/*
 * Renders MainActivity on a fixed 411 by 731 dp xhdpi screen with native graphics, so its first
 * screen can be both read and drawn. Once the main looper is idle it walks the view tree, prints
 * each visible non-blank text, saves a PNG of the decor view, and checks that the voice input
 * label is among the texts.
 */
package com.selrelin.notepad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`bash dev.sh start`): starts the manifest's launcher activity in Robolectric,
 * prints the texts shown on its first screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class MainScreenLauncher {

    @Test
    fun startsTheLauncherActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root: View = activity.window.decorView
        val texts = ArrayList<String>()
        fun collect(v: View) {
            // A hidden or gone view is skipped together with all its children.
            if (v.visibility != View.VISIBLE) return
            // An empty TextView contributes its hint instead.
            if (v is TextView) (v.text.ifEmpty { v.hint ?: "" }).toString().takeIf { it.isNotBlank() }?.let { texts.add(it) }
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root)
        texts.forEach { println("screen: $it") }

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The screenshot.dir system property overrides the default relative directory target.
        val out = File(System.getProperty("screenshot.dir", "target"), "main-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
        assertTrue(texts.contains(activity.getString(R.string.btn_voice_input)))
    }
}
