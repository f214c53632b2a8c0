/*
 * Declares the screen callbacks for loading, user updated, and error (with an optional Retrofit
 * response and throwable). It also declares presenter operations that set fields, update the user
 * or logo, and attach the screen.
 */
package com.brireto.more

import java.io.InputStream

import retrofit2.Response

interface ProfileViewContract
{
    interface View
    {
        fun onUserUpdated()
        fun onLoading()
        fun onError(response: Response<*>?, t: Throwable?)
    }

    interface Presenter
    {

        fun updateEmail(email : String)
        fun updateFirstName(firstName : String)
        fun updateLastName(lastName : String)
        fun updatePhone(phone : String)
        fun updateUser()
        fun setView(view: View)
        fun updateLogo(logo : InputStream)
    }
}
