/*
 * Fetches news items for the current user's token through an asynchronous API call and publishes
 * each successful page's results through newsItems, which starts as an empty list. Unsuccessful
 * responses are logged with their error body, and transport failures are logged unless they are
 * IOExceptions.
 */
package com.brireto.utilities

import com.beltemex.butterfly.observables.StandardObservableProperty
import com.brireto.application.BriretoApplication
import com.brireto.library.BriretoCrashLogger
import com.brireto.model.NewsItem
import com.brireto.model.Page
import com.brireto.realm.User
import com.brireto.server.API

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BriretoNews {
    val newsItems: StandardObservableProperty<List<NewsItem>> = StandardObservableProperty(listOf())

    /**
     * The realm is opened only to read the current user's token, and use closes it afterwards.
     */
    fun getToken(): String = BriretoApplication.realm.use {
        User.tokenString(User.getCurrent(it))
    }

    fun fetchNews(){
        API.getInstance().apiService.getNews(getToken(), 100).enqueue(object: Callback<Page<NewsItem>> {
            override fun onResponse(call: Call<Page<NewsItem>>, response: Response<Page<NewsItem>>) {
                if(response.isSuccessful){
                    // Every success replaces the whole observed list with this page's results.
                    newsItems.value = response.body()!!.results
                } else {
                    val errorString = response.errorBody()?.bytes()?.let { String(it) }
                    if (errorString != null)
                        BriretoCrashLogger.logException(RuntimeException(errorString))
                }
            }
            override fun onFailure(call: Call<Page<NewsItem>>, t: Throwable) {
                // IOExceptions such as dropped connections are not logged, but any other throwable
                // is.
                if(t !is IOException)
                    BriretoCrashLogger.logException(t)
            }
        })
    }
}
