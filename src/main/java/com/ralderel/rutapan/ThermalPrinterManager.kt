package com.ralderel.rutapan

import java.text.Normalizer

/**
 * Width must be positive once the text exceeds it. With width 5, "ab cdefghij" gives "ab",
 * "cdefg", "hij".
 */
internal fun wrapAscii(value: String, width: Int): List<String> {
    val clean = cleanAscii(value).trim()
    // Blank input still yields one empty line.
    if (clean.isEmpty()) return listOf("")
    if (clean.length <= width) return listOf(clean)
    val lines = mutableListOf<String>()
    var current = ""
    clean.split(Regex("\\s+")).forEach { word ->
        if (word.length > width) {
            if (current.isNotEmpty()) {
                lines += current
                current = ""
            }
            // Current stays empty, so the last chunk is never joined with the next word.
            word.chunked(width).forEach { lines += it }
            return@forEach
        }
        current = if (current.isEmpty()) {
            word
        } else if (current.length + 1 + word.length <= width) {
            "$current $word"
        } else {
            lines += current
            word
        }
    }
    if (current.isNotEmpty()) lines += current
    return lines
}

internal fun cleanAscii(value: String): String {
    // NFD splits accented letters so their marks can be dropped ("é" becomes "e"); anything still
    // outside printable ASCII becomes "?".
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .replace('\u00F1', 'n')
        .replace('\u00D1', 'N')
        .replace('\u201C', '"')
        .replace('\u201D', '"')
        .replace('\u2019', '\'')
        .replace(Regex("[^\\x20-\\x7E]"), "?")
}

internal fun tsplText(value: String): String {
    return cleanAscii(value).replace("\\", "/").replace("\"", "'")
}

internal fun tsplQr(value: String): String {
    return cleanAscii(value).replace("\\", "/").replace("\"", "'")
}

internal fun tsplBarcode(value: String): String {
    return cleanAscii(value).replace("\\", "/").replace("\"", "'")
}

internal fun cpclText(value: String): String {
    return cleanAscii(value).replace("\r", " ").replace("\n", " ")
}

internal fun cpclQr(value: String): String {
    return cleanAscii(value).replace("\r", "").replace("\n", "")
}

internal fun cpclBarcode(value: String): String {
    return cleanAscii(value).replace("\r", "").replace("\n", " ")
}
