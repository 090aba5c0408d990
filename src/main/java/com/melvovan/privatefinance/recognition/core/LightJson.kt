/*
 * Recursive-descent parser over one shared index: parseValue picks the map, array, string, literal
 * or number reader from the next character. The index is never reset, so an instance parses its
 * text once.
 */
package com.melvovan.privatefinance.recognition.core

// Minimal JSON reader; numbers are kept as their integer digit strings.
private class LightJson(private val text: String) {
    private var index = 0
    /**
     * The whole text must be one value plus whitespace, and a non-object top level fails the cast.
     */
    fun parseObject(): Map<String, Any?> { skip(); val value = parseValue(); skip(); require(index == text.length); return value as Map<String, Any?> }
    private fun parseValue(): Any? { skip(); return when (peek()) { '{' -> parseMap(); '[' -> parseArray(); '"' -> parseString(); 't' -> { consume("true"); true }; 'f' -> { consume("false"); false }; 'n' -> { consume("null"); null }; else -> parseNumber() } }
    /**
     * Keeps key order; a repeated key overwrites the earlier value.
     */
    private fun parseMap(): Map<String, Any?> { consume('{'); val out = linkedMapOf<String, Any?>(); skip(); if (peek() == '}') { consume('}'); return out }; while (true) { skip(); val key = parseString(); skip(); consume(':'); out[key] = parseValue(); skip(); when (peek()) { ',' -> consume(','); '}' -> { consume('}'); return out }; else -> error("invalid_json") } } }
    private fun parseArray(): List<Any?> { consume('['); val out = mutableListOf<Any?>(); skip(); if (peek() == ']') { consume(']'); return out }; while (true) { out += parseValue(); skip(); when (peek()) { ',' -> consume(','); ']' -> { consume(']'); return out }; else -> error("invalid_json") } } }
    /**
     * Unescaped characters below space are rejected.
     */
    private fun parseString(): String { consume('"'); val out = StringBuilder(); while (true) { val ch = next(); when (ch) { '"' -> return out.toString(); '\\' -> out.append(escape()); else -> { require(ch >= ' '); out.append(ch) } } } }
    private fun escape(): Char = when (val ch = next()) { '"', '\\', '/' -> ch; 'b' -> '\b'; 'f' -> '\u000C'; 'n' -> '\n'; 'r' -> '\r'; 't' -> '\t'; 'u' -> (1..4).joinToString("") { next().toString() }.toInt(16).toChar(); else -> error("invalid_escape") }
    /**
     * Accepts only an optional minus and digits, e.g. "-42"; a following '.' or 'e' is left unread
     * and the enclosing reader then throws.
     */
    private fun parseNumber(): String { val start = index; if (peek() == '-') index++; require(peek().isDigit()); while (index < text.length && peek().isDigit()) index++; return text.substring(start, index) }
    private fun skip() { while (index < text.length && text[index].isWhitespace()) index++ }
    /**
     * Reading past the end throws, so truncated text fails.
     */
    private fun peek(): Char { require(index < text.length); return text[index] }
    private fun next(): Char = peek().also { index++ }
    private fun consume(ch: Char) { require(next() == ch) }
    private fun consume(token: String) { token.forEach(::consume) }
}
