/*
 * Deletes every occurrence of a substring or a character from a string.
 */
package com.beltemex.butterfly

fun String.remove(text: String): String = replace(text, "")

fun String.remove(char: Char): String = replace(char.toString(), "")
