/*
 * Plain object case of SmartMatchFormAction; it declares nothing beyond inheritance.
 */
package com.brireto.expense

object SmartMatchActionSave : SmartMatchFormAction() {

}
