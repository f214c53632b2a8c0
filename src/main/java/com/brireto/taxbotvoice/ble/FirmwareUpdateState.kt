/*
 * Holds firmware update status with the update bytes, overriding equals and hashCode because a
 * data class would compare the ByteArray by reference.
 */
package com.brireto.taxbotvoice.ble

data class FirmwareUpdateState(val updateFirmware: Boolean,
                               val updating: Boolean,
                               val updateData: ByteArray?,
                               val progress: Int) {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FirmwareUpdateState

        if (updateFirmware != other.updateFirmware) return false
        if (updating != other.updating) return false
        // Two null arrays count as equal, while a null and a non-null array never do.
        if (updateData != null) {
            if (other.updateData == null) return false
            if (!updateData.contentEquals(other.updateData)) return false
        } else if (other.updateData != null) return false

        return progress == other.progress
    }

    override fun hashCode(): Int {
        var result = updateFirmware.hashCode()
        result = 31 * result + updating.hashCode()
        // A null array adds 0, matching equals, which treats two nulls as equal, so equal states
        // hash alike.
        result = 31 * result + (updateData?.contentHashCode() ?: 0)
        result = 31 * result + progress
        return result
    }
}
