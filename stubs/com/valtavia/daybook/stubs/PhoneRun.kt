/*
 * The phone stand-in's run (see Phone): a Robolectric session on a landscape tablet screen that
 * applies user steps to MainActivity and, after each, prints the visible text and writes a PNG.
 * Steps come from the file named by -Dphone.steps, or from standard input when it is "-" or unset;
 * screenshots go to -Dphone.out (default target/phone). Started by main() below.
 */
package com.valtavia.daybook.stubs

import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class PhoneRun {
    @Test
    fun run() {
        val stepsName = System.getProperty("phone.steps")?.takeIf { it.isNotBlank() && it != "-" }
        val steps = (stepsName?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader())
        val out = File(System.getProperty("phone.out") ?: "target/phone")
        val phone = Phone.start().launch()
        var shot = 0
        fun show(step: String) {
            shot += 1
            val file = File(out, "%03d.png".format(shot))
            phone.screenshot(file)
            println("=== $shot: $step  ($file)")
            phone.screenText().forEach { println("  $it") }
            System.out.flush()
        }
        try {
            show("start")
            steps.useLines { lines ->
                for (raw in lines) {
                    val line = raw.trim()
                    if (line.isEmpty() || line.startsWith("#")) continue
                    val word = line.substringBefore(' ')
                    val rest = line.substringAfter(' ', "").trim()
                    runCatching {
                        when (word) {
                            "tap" -> phone.tap(rest)
                            "type" -> phone.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                            "back" -> phone.back()
                            "wait" -> phone.wait(Duration.ofMillis(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong()))
                            else -> error("unknown step: $line (tap, type, back, wait)")
                        }
                    }.onFailure { println("!!! ${it.message}") }
                    show(line)
                }
            }
        } finally {
            phone.close()
        }
    }

    companion object {
        /** Runs the session in this JVM; arguments: [steps file or -] [screenshot folder]. */
        @JvmStatic
        fun main(args: Array<String>) {
            args.getOrNull(0)?.let { System.setProperty("phone.steps", it) }
            args.getOrNull(1)?.let { System.setProperty("phone.out", it) }
            val result = JUnitCore.runClasses(PhoneRun::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
