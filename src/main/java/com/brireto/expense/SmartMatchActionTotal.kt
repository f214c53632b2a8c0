/*
 * Empty singleton in the SmartMatchFormAction hierarchy, compared only by identity.
 */
package com.brireto.expense

object SmartMatchActionTotal : SmartMatchFormAction() {

}
