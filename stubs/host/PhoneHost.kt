// The start: opens the app on the phone stand-in and follows a command file, one command a line
// (given as -Dcylavo.commands=FILE): `tap TEXT`, `type FIELD | VALUE`, `wait MILLIS`,
// `slide FRACTION` (the first slider), `answer RESULT_CODE [URI]`, `speak PHRASE`, `notification`,
// `press CONTROL` (of the notification), `browse EMAIL` (sends the form of the page the app opened),
// `store DIR` (a folder of this machine onto the phone's storage; prints its tree URI), `screenshot NAME`.
// Screenshots go to target/screens/; each Toast is printed as it appears. With no file it writes
// target/screens/start.png of the first screen.
package com.cylavo.app

import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    @Test
    fun run() {
        val screens = File("target/screens")
        Phone(onToast = { println("phone> toast: $it") }).use { phone ->
            val commands = System.getProperty("cylavo.commands")?.let { File(it).readLines() }
                ?: listOf("screenshot start")
            commands.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val command = line.substringBefore(' ')
                val argument = line.substringAfter(' ', "")
                println("phone> $line")
                when (command) {
                    "tap" -> phone.tap(argument)
                    "type" -> phone.type(argument.substringBefore(" | "), argument.substringAfter(" | "))
                    "wait" -> phone.pass(argument.toLong())
                    "slide" -> phone.slide(argument.toFloat())
                    "answer" -> phone.answer(
                        argument.substringBefore(' ').toInt(),
                        argument.substringAfter(' ', "").takeIf { it.isNotEmpty() }?.let { Intent().setData(Uri.parse(it)) }
                    )
                    "speak" -> phone.answer(
                        android.app.Activity.RESULT_OK,
                        Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(argument))
                    )
                    "notification" -> println("phone> notification: ${phone.notification()}")
                    "press" -> phone.press(argument)
                    "browse" -> println("phone> page: ${phone.browse(argument)}")
                    "store" -> File(argument).let { dir ->
                        phone.storeFolder(dir.name, dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readBytes() })
                    }.also { println("phone> stored: $it") }
                    "screenshot" -> phone.screenshot(File(screens, "$argument.png")).also { println("phone> wrote target/screens/$argument.png") }
                    else -> error("Unknown command: $line")
                }
            }
            println("phone> on screen: ${phone.texts()}")
        }
    }
}
