/*
 * Stateless singleton case of the sealed SmartMatchFormAction hierarchy; holds no data.
 */
package com.brireto.expense

object SmartMatchActionBusiness : SmartMatchFormAction() {

}
