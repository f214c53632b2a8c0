/*
 * Models a financial institution and its accounts as received from the server, with extension
 * functions that convert the server's date strings to and from Date objects through
 * API.SERVER_DATE_FORMAT_UTC. Both classes implement Parcelable by hand, so writeToParcel and
 * createFromParcel must handle the same fields in the same order. An Institution's accounts are
 * written after its own fields as a count, followed by each account inline. The helper methods
 * report whether any accounts exist, whether any are linked, and whether a linked one lacks a
 * business.
 */
package com.brireto.model

import com.brireto.server.API
import java.util.Date
import android.os.Parcel
import android.os.Parcelable

/**
 * A null string yields null, and a null Date stores null; the same pattern holds for each accessor
 * below.
 */
fun Institution.getCreatedDate() = this.created?.let { API.SERVER_DATE_FORMAT_UTC.parse(it) }

fun Institution.setCreatedDate(value: Date?) {
    this.created = value?.let { API.SERVER_DATE_FORMAT_UTC.format(it) }
}

fun Institution.Account.getLastUpdateDate() = this.lastUpdate?.let { API.SERVER_DATE_FORMAT_UTC.parse(it) }

fun Institution.Account.setLastUpdateDate(value: Date?) {
    this.lastUpdate = value?.let { API.SERVER_DATE_FORMAT_UTC.format(it) }
}

fun Institution.Account.getModifiedDate() = this.modified?.let { API.SERVER_DATE_FORMAT_UTC.parse(it) }

fun Institution.Account.setModifiedDate(value: Date?) {
    this.modified = value?.let { API.SERVER_DATE_FORMAT_UTC.format(it) }
}

fun Institution.Account.getCreatedDate() = this.created?.let { API.SERVER_DATE_FORMAT_UTC.parse(it) }

fun Institution.Account.setCreatedDate(value: Date?) {
    this.created = value?.let { API.SERVER_DATE_FORMAT_UTC.format(it) }
}

/**
 * Dates are kept as the server's strings; use the extension functions to work with them as Date
 * values.
 */
data class Institution(
    var institutionId: Long = -1,
    var institutionName: String? = null,
    var institutionGuid: String? = null,
    var memberGuid: String? = null,
    var phoneNumber: String? = null,
    var virtual: Boolean? = null, // virtual or physical bank
    var created: String? = null, // The date the bank was created within the BrireTo platform
    var status: String? = null, // The refresh status of the Fund Source with the financial institution.
    var detailStatus: String? = null, // The detailed refresh status of the Fund Source with the financial institution.
    var accounts: List<Account> = emptyList()
) : Parcelable {
    /**
     * Each account carries its own date strings and the nullable linked, refreshing and business
     * fields that need special parcel encoding.
     */
    data class Account(
        var id: Long = -1,
        var accountId: String? = null,
        var institutionId: String? = null,
        var institutionLoginId: String? = null,
        var accountNickname: String? = null,
        var accountNumber: String? = null,
        var status: String? = null,
        var currencyCode: String? = null,
        var lastUpdate: String? = null,
        var modified: String? = null, // The date the bank was last updated within the BrireTo platform
        var created: String? = null, // The date the bank was created within the BrireTo platform
        var linkedWithBrireto: Boolean? = null, // The account is linked with BrireTo to import transactions
        var authenticationStatus: String? = null, // The refresh status of the FundSource with the financial institution.
        var refreshing: Boolean? = null, // The account is due to start refreshing with the financial institution
        var institutionName: String? = null, // The name of the institution
        var business: Long? = null // The ID of the business linked to the FundSource
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<Account> {
            /**
             * Reads values in exactly the order writeToParcel writes them; nullable Boolean and
             * Long fields are preceded by a presence int, so reordering either side corrupts every
             * later field.
             */
            override fun createFromParcel(parcel: Parcel) = Account(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readLong() else null
            )

            override fun newArray(size: Int) = arrayOfNulls<Account?>(size)
        }

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeString(accountId)
            parcel.writeString(institutionId)
            parcel.writeString(institutionLoginId)
            parcel.writeString(accountNickname)
            parcel.writeString(accountNumber)
            parcel.writeString(status)
            parcel.writeString(currencyCode)
            parcel.writeString(lastUpdate)
            parcel.writeString(modified)
            parcel.writeString(created)
            // Nullable Booleans take two ints, 1 then the value, or a single 0 for null; for
            // example, false writes 1,0 and null writes 0.
            linkedWithBrireto?.let { values ->
                parcel.writeInt(1)
                parcel.writeInt(if (values) 1 else 0)
            } ?: parcel.writeInt(0)
            parcel.writeString(authenticationStatus)
            refreshing?.let { values ->
                parcel.writeInt(1)
                parcel.writeInt(if (values) 1 else 0)
            } ?: parcel.writeInt(0)
            parcel.writeString(institutionName)
            // Same presence scheme for the nullable Long, followed by a long instead of an int.
            business?.let {
                parcel.writeInt(1)
                parcel.writeLong(it)
            } ?: parcel.writeInt(0)
        }
    }

    fun accountsLinked(): Boolean {
        // A null linkedWithBrireto counts as unlinked. With no accounts the result is false;
        // otherwise it is true when any account is linked.
        val linked = accounts.map { it.linkedWithBrireto ?: false }
        // The empty check is needed because reduce throws on an empty list; for example, [false,
        // true] reduces to true.
        return if (linked.isNullOrEmpty()) false
        else linked.reduce { sum, b -> sum or b }
    }
    /**
     * True when at least one account is linked but has no business ID; false for an empty list.
     */
    fun linkedAccountsWithoutBusiness(): Boolean =
        accounts.any { it.linkedWithBrireto == true && it.business == null }
    fun hasAccounts(): Boolean =
        accounts.isNotEmpty()

    companion object CREATOR : Parcelable.Creator<Institution> {
        override fun createFromParcel(parcel: Parcel): Institution {
            // The constructor takes only the scalar fields; the accounts follow in the parcel as a
            // count and are read afterwards.
            val institution = Institution(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
            val size = parcel.readInt()
            val accounts = mutableListOf<Account>()
            for (i in 0 until size) {
                // Each account consumes its own fields straight from the shared parcel, so
                // accounts must be read one after another in the order written.
                val account = Account.createFromParcel(parcel)
                accounts.add(account)
            }
            institution.accounts = accounts
            return institution
        }

        override fun newArray(size: Int) = arrayOfNulls<Institution?>(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(institutionId)
        parcel.writeString(institutionName)
        parcel.writeString(institutionGuid)
        parcel.writeString(memberGuid)
        parcel.writeString(phoneNumber)
        virtual?.let { values ->
            parcel.writeInt(1)
            parcel.writeInt(if (values) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(created)
        parcel.writeString(status)
        parcel.writeString(detailStatus)
        // The count must come before the accounts so createFromParcel knows how many Account
        // records to read.
        parcel.writeInt(accounts.size)
        accounts.forEach {
            // Accounts are written inline rather than as separate Parcelables, with flags fixed at
            // 0.
            it.writeToParcel(parcel, 0)
        }
    }
}
