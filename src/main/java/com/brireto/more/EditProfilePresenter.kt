package com.brireto.more

import com.google.gson.JsonObject
import com.brireto.library.HttpResponseException
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.server.BriretoApiService
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSource
import okio.Okio
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.io.InputStream
import java.lang.ref.WeakReference

class EditProfilePresenter(val api: BriretoApiService, val user: User) : ProfileViewContract.Presenter, Callback<JsonObject> {
    // The source of the logo's bytes
    private var bufferedSource: BufferedSource? = null
    // The last created call if any
    private var patchUserCall: Call<JsonObject>? = null

    private var updateMap = mutableMapOf<String, Any>()

    private var viewRef: WeakReference<ProfileViewContract.View?> = WeakReference<ProfileViewContract.View?>(null)

    /**
     * Sets or clears an entry of the pending field changes
     */
    private fun updateMapItem(key: String, value: String) {
        // An empty value withdraws the pending change rather than sending an empty string, so a
        // field cannot be cleared on the server.
        if (value.isEmpty()) {
            updateMap.remove(key)
        } else
            updateMap[key] = value
    }

    override fun updateFirstName(name: String) {
        updateMapItem("firstname", name)
    }

    override fun updateLastName(lastName: String) {
        updateMapItem("lastname", lastName)
    }

    override fun updateEmail(email: String) {
        updateMapItem("email", email)
    }

    override fun updatePhone(phoneNumber: String) {
        updateMapItem("phone_number", phoneNumber)
    }

    override fun updateLogo(input: InputStream) {
        println("LOGO update logo called, set buffered source")
        bufferedSource = Okio.buffer(Okio.source(input))
    }

    /**
     * Create a form data upload call to the server if the buffered source
     * is set for uploading an image. Returns null if reading the source fails.
     */
    private fun createLogoCall(source: BufferedSource): Call<JsonObject>? {
        val token = User.tokenString(user)
        // use closes the source and its input stream whether reading succeeds or throws. The
        // return inside the lambda returns from createLogoCall.
        source.use { input ->
            try {
                val logoBytes = input.readByteArray()
                val filePart = MultipartBody.Part.createFormData("logo", "logo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), logoBytes))
                val firstNamePart = MultipartBody.Part.createFormData("firstName", getField("firstname"))
                val lastNamePart = MultipartBody.Part.createFormData("lastName", getField("lastname"))
                val emailPart = MultipartBody.Part.createFormData("email", getField("email"))
                val phonePart = MultipartBody.Part.createFormData("phone", getField("phone_number"))
                println("LOGO send to server, bytes: ${logoBytes.size}")
                return API.getInstance().apiService.patchUserWithLogo(token, user.id, filePart, firstNamePart, lastNamePart, emailPart, phonePart)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached only when reading the bytes or building the parts threw. updateUser then
        // enqueues nothing and the view gets no callback.
        return null
    }

    /**
     * Depending on the contents of the property objects: updateMap, bufferedSource,
     * create either a form data upload call or a json patch call. If bufferedSource is
     * set, create logo call else use the patch call
     */
    private fun createCall(): Call<JsonObject>? = when {
        // The multipart call is used whenever a logo is pending. It sends all four fields, falling
        // back to the stored values, and ignores any other entries in updateMap.
        bufferedSource != null -> createLogoCall(bufferedSource!!)
        else -> api.patchUser(User.tokenString(user), user.id, updateMap)
    }

    /**
     * Update the user on the server. A "logo" entry in the map is saved to the
     * local user right away and removed from the map before the call is made.
     */
    override fun updateUser() {
        // Nothing to send
        if (updateMap.isEmpty() && bufferedSource == null) {
            viewRef.get()?.onUserUpdated()
        } else {
            if (updateMap.containsKey("logo")) {
                // The logo is written locally before the request and removed so it is not sent in
                // the JSON patch.
                user.realm.executeTransaction { user.logo = updateMap["logo"] as String }
                updateMap.remove("logo")
            }

            // Create the call based on the source's content
            patchUserCall = createCall()
            // The source is consumed by the call
            bufferedSource = null
            // May be null after a failed logo read.
            patchUserCall?.enqueue(this)
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        println("LOGO save to server failed $t")
        viewRef.get()?.onError(null, t)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        println("LOGO save to server success ${response.isSuccessful}")
        if (response.isSuccessful) {
            updateLocalUser(response.body()!!)
            viewRef.get()?.onUserUpdated()
        } else {
            viewRef.get()?.onError(response, HttpResponseException(response.code(), ""))
        }
    }

    /**
     * Update local copy of user data after server reply.
     */
    private fun updateLocalUser(json: JsonObject) {
        Timber.d("RETURNED LOGO: ${json.get("logo")}")
        Timber.d("USER LOGO: ${user.logo}")
        // Edits go to a detached copy and are then written to the managed user in a single
        // transaction.
        val user = this.user.realm.copyFromRealm(this.user)

        // Check for logo attribute not being null before grabbing the value otherwise
        // save logo null as default to ""
        val logo = if (!json.get("logo").isJsonNull) json.get("logo").asString else ""
        // Only fields still pending are applied. Fields that were not edited keep their current
        // values.
        updateMap.keys.forEach {
            when (it) {
                "firstname" -> user.firstname = updateMap[it] as String
                "lastname" -> user.lastname = updateMap[it] as String
                "email" -> user.email = updateMap[it] as String
                "phone_number" -> user.phone_number = updateMap[it] as String
            }
        }

        println("SAVE USER LOGO: $logo")
        // Take the detached copy and merge it with the managed user object
        try {
            this.user.realm.beginTransaction()
            this.user.firstname = user.firstname
            this.user.lastname = user.lastname
            this.user.email = user.email
            this.user.phone_number = user.phone_number
            this.user.logo = logo
            this.user.realm.commitTransaction()
        } catch (e: Exception) {
            // Rolls back a half-done write so the realm is not left in a transaction. The error is
            // dropped, and updateMap is still cleared.
            if (this.user.realm.isInTransaction)
                this.user.realm.cancelTransaction()
        }

        // Discard previous changes
        updateMap.clear()
    }

    /** General Contract Stuff **/

    override fun setView(view: ProfileViewContract.View) {
        // A weak reference keeps the view from being held alive by a pending call. Replies that
        // arrive after the view is gone are dropped.
        viewRef = WeakReference(view)
    }

    // Get the updated field data by key otherwise get data from user obj.
    private fun getField(fieldName: String): String = when (fieldName) {
        "firstname" -> updateMap["firstname"] as? String ?: user.firstname
        "lastname" -> updateMap["lastname"] as? String ?: user.lastname
        "phone_number" -> updateMap["phone_number"] as? String ?: user.phone_number
        "email" -> updateMap["email"] as? String ?: user.email
        else -> ""
    } ?: "" // a field never set (a new user's phone) goes as an empty part

}
