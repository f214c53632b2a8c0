/*
 * Bodyless object case of SmartMatchFormAction; nothing is stored here.
 */
package com.brireto.expense

object SmartMatchActionVendor : SmartMatchFormAction() {

}
