/*
 * Another member-less singleton case of the sealed SmartMatchFormAction type.
 */
package com.brireto.expense

object SmartMatchActionUpdateHST : SmartMatchFormAction() {

}
