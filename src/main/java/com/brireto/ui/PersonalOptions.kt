/*
 * Three fixed options; ordinals follow declaration order, PERSONAL being 0.
 */
package com.brireto.ui

enum class PersonalOptions {
    PERSONAL,
    CHARITY,
    MEDICAL
}
