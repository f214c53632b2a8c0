/*
 * Singleton SmartMatchFormAction case carrying no fields or behaviour at all.
 */
package com.brireto.expense

object SmartMatchActionPurpose : SmartMatchFormAction() {

}
