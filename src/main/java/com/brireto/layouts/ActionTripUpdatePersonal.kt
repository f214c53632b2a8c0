package com.brireto.layouts

object ActionTripUpdatePersonal : TripFormAction() {
    /**
     * One shared object, so each sender overwrites this single flag.
     */
    var personal = false
}
