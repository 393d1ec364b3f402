package com.zalbeza.tv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recent log lines, the latest result of each named check and the recent key results, kept in
 * memory for the self-check report.
 */
object Diag {
    private const val KEEP = 200
    private val lines = ArrayDeque<String>()
    private val keyLines = ArrayDeque<String>()
    private val checks = LinkedHashMap<String, String>()

    private fun stamp(text: String) = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + text

    private fun ArrayDeque<String>.keep(text: String) {
        addLast(stamp(text))
        while (size > KEEP) removeFirst()
    }

    @Synchronized
    fun log(text: String) = lines.keep(text)

    @Synchronized
    fun result(name: String, text: String) {
        checks[name] = stamp(text)
    }

    /** A key press and what came of it. */
    @Synchronized
    fun key(text: String) = keyLines.keep(text)

    @Synchronized
    fun logLines(): List<String> = lines.toList()

    @Synchronized
    fun results(): Map<String, String> = LinkedHashMap(checks)

    @Synchronized
    fun keys(): List<String> = keyLines.toList()
}
