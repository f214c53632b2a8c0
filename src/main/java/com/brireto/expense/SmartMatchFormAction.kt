/*
 * Empty sealed base, so when expressions over its object cases can be exhaustive.
 */
package com.brireto.expense

sealed class SmartMatchFormAction {

}
