/*
 * Stateless object subclass of sealed SmartMatchFormAction without any members.
 */
package com.brireto.expense

object SmartMatchActionUpdateGST : SmartMatchFormAction() {

}
