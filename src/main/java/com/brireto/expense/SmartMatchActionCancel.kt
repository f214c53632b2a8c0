/*
 * Data-free singleton subclass of SmartMatchFormAction with no members.
 */
package com.brireto.expense

object SmartMatchActionCancel : SmartMatchFormAction() {

}
