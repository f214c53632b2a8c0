/*
 * Shows the current user's name, phone number and logo, and sends the edit and change-password
 * buttons to their screens. The fields are assigned in init. The user is read again on each
 * resume, so changes made while another screen was shown appear on return. The logo loads through
 * Glide with caching off, and a progress overlay is hidden once the load ends, whether it succeeds
 * or fails.
 */
package com.brireto.more

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.brireto.GlideApp
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.login.ResetPasswordView
import com.brireto.realm.User

class ProfileView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments)
{
    /**
     * All three are assigned in init, so they hold values before onResume runs.
     */
    private var user: User
    private var fullName: TextView
    private var phoneNumber: TextView

    private val clickListener : (View) -> Unit = { v ->
        when(v.id)
        {
            R.id.editButton -> editClicked()
            R.id.changePassword -> changePasswordClicked()
        }
    }

    init
    {
        View.inflate(context, R.layout.view_profile, this)

        user = User.getCurrent(container.realm)
        fullName = findViewById(R.id.fullName)
        phoneNumber = findViewById(R.id.phoneNumberLabel)

        findViewById<View>(R.id.editButton).setOnClickListener(clickListener)
        findViewById<View>(R.id.changePassword).setOnClickListener(clickListener)
    }

    override fun onResume()
    {
        super.onResume()
        // Re-fetching here rather than reusing the init value picks up edits made on the pushed
        // screens.
        user = User.getCurrent(container.realm)
        fullName.text = user.firstname + " " + user.lastname
        phoneNumber.text = user.phone_number
        // A null or empty logo skips loading, and the progress overlay keeps its current
        // visibility.
        if(user.logo != null && user.logo.isNotEmpty())
        {
            loadLogo(user.logo)
        }

    }

    private fun loadLogo(path : String)
    {
        println("LOGO load logo $path")
        // Disk and memory caches are both skipped, so each resume fetches the image again and a
        // changed image at the same path shows.
        GlideApp.with(context)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean
                    {
                        findViewById<FrameLayout>(R.id.pairViewProgress).visibility = View.GONE
                        // Returning false lets Glide go on with its default handling of the
                        // target. Only the overlay is hidden here.
                        return false
                    }

                    // On success the overlay is likewise hidden and false is returned.
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean
                    {
                        findViewById<FrameLayout>(R.id.pairViewProgress).visibility = View.GONE
                        return false
                    }
                })
                .into(findViewById<ImageView>(R.id.companyLogo))


    }
    private fun changePasswordClicked()
    {
        container.goTo(ResetPasswordView::class.java)
    }

    private fun editClicked()
    {
        container.goTo(EditProfileView::class.java)
    }

}
