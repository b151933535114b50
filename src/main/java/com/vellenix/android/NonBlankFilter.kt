/*
 * Function object that keeps strings with at least one non-whitespace character.
 */
package com.vellenix.android

internal object NonBlankFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean {
        return value.isNotBlank()
    }
}
