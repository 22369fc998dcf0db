/*
 * Normalizes phone input by turning Persian and Arabic-Indic digits into ASCII, removing spaces,
 * parentheses and hyphens, and replacing a 98 country prefix with 0; valid means 09 followed by
 * nine digits.
 */
package com.mitato.android.core.account

object IranianMobile {
    private val valid = Regex("^09\\d{9}$")
    fun normalize(value: String): String {
        val ascii = buildString {
            value.trim().forEach { char ->
                append(
                    when (char.code) {
                        in 0x06F0..0x06F9 -> char.code - 0x06F0 + '0'.code
                        in 0x0660..0x0669 -> char.code - 0x0660 + '0'.code
                        else -> char.code
                    }.toChar()
                )
            }
        }
        val stripped = ascii.replace(Regex("""[\s()\-]"""), "")
        return when {
            stripped.startsWith("+98") -> "0${stripped.removePrefix("+98")}"
            stripped.startsWith("0098") -> "0${stripped.removePrefix("0098")}"
            // A bare 98 prefix counts only at length 12, e.g. 989121234567 becomes 09121234567.
            stripped.startsWith("98") && stripped.length == 12 -> "0${stripped.removePrefix("98")}"
            else -> stripped
        }
    }
    fun isValid(value: String): Boolean = normalize(value).matches(valid)
}
