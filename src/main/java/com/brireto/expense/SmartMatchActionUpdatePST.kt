/*
 * Singleton SmartMatchFormAction case with an empty body and no state.
 */
package com.brireto.expense

object SmartMatchActionUpdatePST : SmartMatchFormAction() {

}
