/*
 * Member-less singleton object extending the sealed SmartMatchFormAction base.
 */
package com.brireto.expense

object SmartMatchActionClient : SmartMatchFormAction() {

}
