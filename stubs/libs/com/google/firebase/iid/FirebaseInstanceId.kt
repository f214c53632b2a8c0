// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the token is the one the push
// host last gave the app (none until it has).
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    var token: String? = null
        internal set

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
