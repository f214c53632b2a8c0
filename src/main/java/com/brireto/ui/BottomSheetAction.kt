/*
 * Pairs a string resource label with the callback its row runs.
 */
package com.brireto.ui

class BottomSheetAction(val actionRes: Int, val action: () -> Unit){
}
