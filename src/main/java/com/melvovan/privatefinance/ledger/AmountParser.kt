/*
 * Evaluates an arithmetic amount expression to a BigDecimal by recursive descent. All methods
 * share the cursor pos. parseExpression handles + and - by calling parseTerm, which handles * and
 * / over parseUnary, which reads signs before parsePrimary. As a result, multiplication binds
 * tighter than addition. The original string appears only in error messages.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal

internal class AmountParser(
    private val text: String,
    private val original: String,
    private val ctx: Map<String, BigDecimal>,
) {
    /**
     * Index of the next unread character. A second call to parse starts at the end and throws.
     */
    private var pos = 0

    fun parse(): BigDecimal {
        val value = parseExpression()
        // Rejects input the grammar stopped short of, such as the second dot in "1.2.3" or an
        // unmatched ")".
        if (pos != text.length) throw TemplateError("金额表达式无效: $original")
        return value
    }

    private fun parseExpression(): BigDecimal {
        var left = parseTerm()
        while (pos < text.length && (text[pos] == '+' || text[pos] == '-')) {
            val op = text[pos++]
            val right = parseTerm()
            // Folding inside the loop makes operators left-associative, so "8-3-2" gives (8-3)-2 =
            // 3.
            left = if (op == '+') left.add(right) else left.subtract(right)
        }
        return left
    }

    private fun parseTerm(): BigDecimal {
        var left = parseUnary()
        while (pos < text.length && (text[pos] == '*' || text[pos] == '/')) {
            val op = text[pos++]
            val right = parseUnary()
            left = if (op == '*') {
                left.multiply(right)
            } else {
                // A zero divisor is refused before divide rounds with DIVISION_CONTEXT.
                if (right.signum() == 0) throw TemplateError("金额表达式除数为 0")
                left.divide(right, DIVISION_CONTEXT)
            }
        }
        return left
    }

    private fun parseUnary(): BigDecimal {
        if (pos < text.length && (text[pos] == '-' || text[pos] == '+')) {
            val op = text[pos++]
            // Signs can stack, so "--5" yields 5.
            val value = parseUnary()
            return if (op == '-') value.negate() else value
        }
        return parsePrimary()
    }

    private fun parsePrimary(): BigDecimal {
        if (pos >= text.length) throw TemplateError("金额表达式无效: $original")
        val c = text[pos]
        if (c == '(') {
            pos++
            val value = parseExpression()
            if (pos >= text.length || text[pos] != ')') throw TemplateError("金额表达式无效: $original")
            pos++
            return value
        }
        if (c.isDigit() || c == '.') return parseNumber()
        if (c.isLetter() || c == '_') return parseName()
        throw TemplateError("金额表达式只允许数字、白名单变量和加减乘除")
    }

    private fun parseNumber(): BigDecimal {
        val start = pos
        var dot = false
        // Accepts at most one dot. A lone "." makes toBigDecimalOrNull return null, which throws.
        while (pos < text.length && (text[pos].isDigit() || (text[pos] == '.' && !dot))) {
            if (text[pos] == '.') dot = true
            pos++
        }
        return text.substring(start, pos).toBigDecimalOrNull()
            ?: throw TemplateError("金额表达式无效: $original")
    }

    private fun parseName(): BigDecimal {
        val start = pos
        while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_')) pos++
        val name = text.substring(start, pos)
        // The whitelist is checked before ctx, so a listed but absent name gets a different error.
        if (name !in ALLOWED_VARS) throw TemplateError("表达式引用了白名单外的变量: $name")
        return ctx[name] ?: throw TemplateError("表达式缺少变量: $name")
    }
}
