/*
 * Shows news cards in a RecyclerView and handles their two buttons. Binding fills a NewsViewHolder
 * from newsList and sets the click listeners. The close button asks the server to mark the item
 * dismissed, using the token from getToken. On success it removes the item from newsList and
 * notifies the removal. The bottom button opens the item's url in another app unless it is an
 * in-app link. updateNewsItems swaps in a whole new list and uses DiffUtil so only changed rows
 * are redrawn; both paths replace newsList rather than changing it in place.
 */
package com.brireto.misc

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.model.NewsItem
import com.brireto.realm.User
import com.brireto.server.API

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
Adapter for the news cards.
 */
class NewsPagerAdapter(
    var newsList: List<NewsItem>
) : RecyclerView.Adapter<NewsViewHolder>() {

    /**
     * Reads the current user's token from Realm, and use closes that Realm instance afterwards; it
     * runs on each dismiss tap, not at bind time.
     */
    fun getToken(): String {
        return BriretoApplication.realm.use {
            User.tokenString(User.getCurrent(it))
        }
    }

    /**
     * The card is inflated without attaching it to parent, since RecyclerView attaches the view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_news_card, parent, false)
        return NewsViewHolder(v)
    }

    override fun getItemCount(): Int {
        return newsList.size
    }

    /**
     * The listeners capture the newsItem bound at this moment; a recycled holder gets fresh
     * listeners on its next bind, so a tap always refers to the item currently shown.
     */
    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        val newsItem = newsList.getOrNull(position)
        if (newsItem != null) {
            holder.update(newsItem)
        }

        // The listener is set even when there is no item; taps then do nothing. The position used
        // of the item is looked up again when the dismiss succeeds.
        holder.closeButton.setOnClickListener {
            if (newsItem != null) {
                // The request is asynchronous, so the callbacks below run later, possibly after
                // the holder has been rebound to another item.
                API.getInstance().apiService.markNewsDismissed(getToken(), newsItem.id)
                    .enqueue(object : Callback<Void> {
                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            // it is the tapped close button, used here only as the Snackbar's
                            // anchor view.
                            Snackbar.make(
                                it,
                                "Error dismissing item. ${t.localizedMessage}",
                                Snackbar.LENGTH_LONG
                            ).show()
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            if (response.isSuccessful) {
                                // A copy is edited because newsList is a read-only List.
                                val items = newsList.toMutableList()
                                // The list may have changed while the request was in flight, so
                                // the removal runs only when the item is still in the list.
                                val index = newsList.indexOfFirst { n -> n.id == newsItem.id }
                                if (index >= 0) {
                                    items.removeAt(index)
                                    // newsList is replaced before notifyItemRemoved so that
                                    // getItemCount already reflects the removal; e.g. with 3
                                    // items, dismissing the one at index 1 leaves 2 items and
                                    // notifies removal at 1.
                                    newsList = items.toList()
                                    notifyItemRemoved(index)
                                }
                            } else {
                                Snackbar.make(
                                    it,
                                    "Error dismissing item. ${response.message()}",
                                    Snackbar.LENGTH_LONG
                                ).show()
                            }
                        }

                    })
            }
        }

        holder.bottomNavButton.setOnClickListener {
            // Taps on in-app links do nothing here.
            if (newsItem != null && !newsItem.isInAppLink) {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.url));
                // Checks that some app can handle the VIEW intent first, because starting an
                // intent that no activity resolves throws ActivityNotFoundException.
                if (it.context.packageManager.resolveActivity(
                        i,
                        PackageManager.MATCH_ALL
                    ) != null
                ) {
                    (it.context as Activity).startActivityForResult(i, 0)
                } else {
                    Snackbar.make(
                        it,
                        "There is no web browser available. Install a web browser to open this link.",
                        Snackbar.LENGTH_LONG
                    ).show()
                }

            }

        }
    }

    fun updateNewsItems(newsItems: List<NewsItem>) {
        val diffCallback = NewsItemDiffCallback(newsItems, this.newsList)
        // Passing true makes DiffUtil also detect moved items and report them as moves rather than
        // as removals plus insertions.
        val result = DiffUtil.calculateDiff(diffCallback, true)
        // The list is swapped before dispatching so the adapter's counts match the updates it is
        // told about.
        this.newsList = newsItems
        result.dispatchUpdatesTo(this)
    }
}
