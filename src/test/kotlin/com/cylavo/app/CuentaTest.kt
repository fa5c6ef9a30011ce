/*
 * Exercises the Cuenta screen against StandInServer and Accounts in four areas: linking the phone
 * through a browser page, syncing the download format, downloading and verifying an update, and
 * the personalisation summary. Linking opens an ACTION_VIEW intent and completes only after
 * authoriseInBrowser posts the email form to the URL that intent carries. After that, the test
 * checks the saved session, the profile and the account held on the server. Accounts.updateSha256
 * is shared state, so the update test restores it in a finally block before later tests run.
 */
package com.cylavo.app

import android.content.Context
import android.content.Intent
import com.cylavo.server.Accounts
import com.cylavo.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CuentaTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** What the person does in the browser: types an email on the connect page and sends it. */
    private fun authoriseInBrowser(url: String, email: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("email=${email.replace("@", "%40")}".toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun linkingFinishesOnceTheConnectPageIsVisitedAndTheFormatIsSavedBothWays() {
        Phone().use { phone ->
            phone.tap("Cuenta")
            assertTrue(phone.shows("Este teléfono no está vinculado a una cuenta"))
            phone.tap("Vincular este teléfono")
            phone.until { phone.shows("Autoriza este teléfono en el navegador") }
            val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            // Four seconds without the browser step leave the phone still waiting, which shows
            // linking does not finish on its own.
            phone.pass(4_000, step = 100)
            assertTrue(phone.shows("Autoriza este teléfono en el navegador"))
            authoriseInBrowser(browser.dataString!!, "marta@example.com")
            phone.until { phone.shows("Cuenta sincronizada correctamente") }
            assertTrue(phone.shows("marta@example.com") && phone.shows("Marta") && phone.shows("Plan PREMIUM"))
            // Linking stores the email both as the player's personal profile and in the saved
            // account session.
            assertEquals("marta@example.com", DemoPlayerRuntime.get(context).personalProfile)
            assertEquals("marta@example.com", loadAccountSession(context)?.email)
            // The format is stored locally at once but reaches the server account later, hence the
            // wait on the account's downloadFormat.
            phone.tap("WAV 8 bits")
            assertEquals("WAV_8", loadDownloadFormat(context))
            val account = StandInServer.sessions.getValue(currentAccountSession!!.token)
            phone.until { account.getString("downloadFormat") == "WAV_8" }
        }
        // A fresh Phone still shows the linked email, so the session outlives the Phone that
        // created it.
        Phone().use { phone ->
            phone.tap("Cuenta")
            assertTrue(phone.shows("marta@example.com"))
        }
    }

    @Test
    fun anUpdateDownloadsVerifiesAndOffersInstallAndADifferentHashIsRefused() {
        Phone().use { phone ->
            phone.tap("Cuenta")
            phone.until { phone.shows("Nueva versión 5.29") }
            phone.tap("Descargar actualización")
            phone.until { phone.shows("Descarga verificada. Pulsa Instalar actualización.") }
            phone.tap("Instalar actualización")
            // The install intent carries the APK MIME type and a content URI served by the app's
            // updates provider.
            val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://com.cylavo.app.updates/updates/cylavo-165.apk", install.dataString)
            // The bytes read back through that URI must equal the file the server offered.
            assertTrue(context.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }.contentEquals(Accounts.updateFile))
        }
        // An expected hash that does not match the served file makes verification fail; the
        // finally block resets it to null so other tests get the normal update.
        Accounts.updateSha256 = "0".repeat(64)
        try {
            Phone().use { phone ->
                phone.tap("Cuenta")
                phone.until { phone.shows("Nueva versión 5.29") }
                phone.tap("Descargar actualización")
                phone.until { phone.shows("La actualización descargada no superó la verificación de seguridad.") }
                assertFalse(phone.shows("Instalar actualización"))
            }
        } finally {
            Accounts.updateSha256 = null
        }
    }

    @Test
    fun personalisationSummaryPauseAndClear() {
        Phone().use { phone ->
            DemoPlayerRuntime.get(context).play(0)
            phone.until { DemoPlayerRuntime.get(context).isPlaying }
            phone.tap("Cuenta")
            // One played track gives a weekly summary counting a single song, along with the genre
            // and artist it liked.
            assertTrue(phone.shows("Esta semana: 1 temas · te gusta Reggaeton y Luna vega"))
            phone.tap("Recomendaciones personales")
            assertTrue(phone.shows("Personalización pausada"))
            // The first tap pauses personalisation, and PersonalDjMemory then reports it disabled.
            assertFalse(PersonalDjMemory.isEnabled(context, ""))
            // The second tap turns personalisation back on before the history is cleared, after
            // which the screen shows the empty prompt.
            phone.tap("Recomendaciones personales")
            phone.tap("Borrar mi historial")
            assertTrue(phone.shows("Escucha música y marca tus favoritas para conocerte mejor"))
        }
    }
}
