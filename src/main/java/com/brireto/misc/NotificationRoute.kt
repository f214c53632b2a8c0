/*
 * Links each route string that can arrive with a notification to the ViewId of the screen that
 * should handle it.
 */
package com.brireto.misc

enum class NotificationRoute(val value: String, val viewId: ViewId) {
    AUTO_TRIP("autotracking", ViewId.HOME),
    ADD_BANK("addbankaccount", ViewId.SETTINGS),
    ADD_EMAIL("addemail", ViewId.SETTINGS),
    FIRST_SMART_MATCH("firstsmartmatch", ViewId.EXPENSE),
    UPLOAD_RECEIPT("uploadreceipt", ViewId.HOME),
    PREVIOUS_REPORTS("reports", ViewId.PREVIOUS_REPORTS),
    RATE_APP("rateapp", ViewId.HOME),
    REFER_FRIEND("referfriend", ViewId.MORE),
    EMPTY_ROUTE("emptyroute", ViewId.EMPTY),
}
