package com.mitato.android

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/**
 * The start command of the README (mvn -B test-compile exec:exec@start): runs [StartTest] outside
 * surefire, which launches MitatoApplication and MainActivity in Robolectric against the API
 * stand-in, waits for the Home tab and saves a screenshot to target/screenshots/start.png.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartTest::class.java)
        result.failures.forEach { println(it.trace) }
        println(if (result.wasSuccessful()) "started; screenshot: target/screenshots/start.png" else "start failed")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
