/*
 * Singleton action case whose mutable isPersonal flag, initially false, is shared process-wide.
 */
package com.brireto.expense

object SmartMatchActionClassify : SmartMatchFormAction() {
    var isPersonal = false
}
