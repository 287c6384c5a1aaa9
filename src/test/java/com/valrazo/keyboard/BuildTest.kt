/*
 * Checks under Robolectric that the packaged resources and the manifest match the code. Every
 * static field in the nested classes of R must resolve back to a resource with the same type and
 * name. The package must expose exactly one input-method service, with the bind permission, the
 * method metadata and an emoji font that loads.
 */
package com.valrazo.keyboard

import android.content.Intent
import android.content.pm.PackageManager
import com.valrazo.keyboard.data.EmojiFont
import com.valrazo.keyboard.ime.KeyboardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The packaged resources and manifest the host reads. */
@RunWith(RobolectricTestRunner::class)
class BuildTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun handWrittenRMatchesThePackagedResources() {
        // Counts the fields checked, so the total below fixes how many ids R declares.
        var n = 0
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            // getInt(null) below reads a static field only, so instance fields are skipped.
            if (!java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
            // The id must map back to "package:type/name"; for example, a field x in class xml
            // must resolve to com.valrazo.keyboard:xml/x.
            assertEquals("com.valrazo.keyboard:${type.simpleName}/${f.name}", app.resources.getResourceName(f.getInt(null)))
            n++
        }
        assertEquals(9, n)
    }

    @Test
    fun theInputMethodIsDeclaredWithItsSettings() {
        // single() fails if no service, or more than one, answers the action; GET_META_DATA is
        // needed for metaData below to be filled.
        val ime = app.packageManager.queryIntentServices(
            Intent("android.view.InputMethod").setPackage(app.packageName), PackageManager.GET_META_DATA).single()
        assertEquals(KeyboardService::class.java.name, ime.serviceInfo.name)
        assertEquals("android.permission.BIND_INPUT_METHOD", ime.serviceInfo.permission)
        assertEquals(R.xml.method, ime.serviceInfo.metaData.getInt("android.view.im"))
        assertNotNull(EmojiFont.get(app))
    }
}
