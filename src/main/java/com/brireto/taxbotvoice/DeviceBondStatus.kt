/*
 * Maps the bond-status byte a device reports to an enum constant that keeps the raw value.
 */
package com.brireto.taxbotvoice

enum class DeviceBondStatus(val value: Byte){
    NOT_BONDED(0x0),
    BONDED(0x01),
    SHOULD_CLEAR_BOND(0x02),
    CLEAR_BOND_CONFIRMED(0x03);

    companion object {
        /**
         * Unrecognized bytes, such as 0x05 or any negative value, fall back to NOT_BONDED.
         */
        fun bondStatus(b: Byte) : DeviceBondStatus{
            return when(b.toInt()){
                0x00 -> NOT_BONDED
                0x01 -> BONDED
                0x02 -> SHOULD_CLEAR_BOND
                0x03 -> CLEAR_BOND_CONFIRMED
                else -> NOT_BONDED
            }
        }
    }
}
