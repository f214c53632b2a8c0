/*
 * Empty object case of SmartMatchFormAction; identity is its only content.
 */
package com.brireto.expense

object SmartMatchActionCategory : SmartMatchFormAction() {

}
