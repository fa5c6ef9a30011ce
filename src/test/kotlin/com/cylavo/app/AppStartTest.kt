/*
 * Robolectric checks that the app starts showing every AppScreen label and that the Club tab opens
 * its screen. It also checks that every field of R's nested classes resolves to a resource with
 * that type and name.
 */
package com.cylavo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityDrawsTheSevenScreens() {
        Phone().use { phone ->
            AppScreen.entries.forEach { assertTrue(phone.texts().toString(), phone.shows(it.label)) }
            phone.tap("Club")
            assertTrue(phone.shows("Club · DJ Pro"))
        }
    }

    @Test
    fun everyRIdNamesTheSameResourceInThePackedTable() {
        val resources = RuntimeEnvironment.getApplication().resources
        R::class.java.declaredClasses.forEach { type ->
            type.declaredFields.forEach { field ->
                val id = field.getInt(null)
                assertEquals(type.simpleName, resources.getResourceTypeName(id))
                // Resource entry names may contain dots where R field names have underscores, so
                // the dots are mapped before comparing.
                assertEquals(field.name, resources.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
