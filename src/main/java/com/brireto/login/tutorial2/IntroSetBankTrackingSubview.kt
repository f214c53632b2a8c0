/*
 * Shows the bank-tracking step of the intro flow and decides what the shared stack shows next.
 * Tapping enable fetches a bank-connection widget URL with the stored user's token and pushes a
 * widget screen. When that widget finishes, it is swapped for the email-tracking step. Tapping
 * disable goes straight to the email step. The in-flight widget request is held in a field, so a
 * repeat tap replaces it and removing the view cancels it; both callbacks ignore cancelled calls.
 */
package com.brireto.login.tutorial2

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonObject
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.rx.DisposableLambda
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.banking.BankingApi
import com.brireto.library.HttpResponseException
import com.brireto.model.Institution
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.settings.MXBankWidgetVG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IntroSetBankTrackingSubview(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {

    /**
     * Holds the latest widget request and is nulled once the view is removed.
     */
    var widgetCall: Call<JsonObject>? = null
    private var banksCall: Call<List<Institution>>? = null

    private lateinit var banksApi: BankingApi

    override fun generate(dependency: ActivityAccess): View {

        val view = LayoutInflater.from(dependency.context).inflate(R.layout.intro_bank, null)


        banksApi = API.getInstance().bankingApi

        val enable = view.findViewById<View>(R.id.enable)
        val disable = view.findViewById<View>(R.id.disable)

        // Cancel pending requests once the view is removed
        view.removed.call(DisposableLambda {
            widgetCall?.cancel()
            widgetCall = null
            banksCall?.cancel()
            banksCall = null
        })

        // The token is read once, when the view is built, from the first stored User; Realm is
        // closed by use before any tap, so the click handler never sees later changes to the
        // stored user.
        val token = BriretoApplication.getRealm(view.getContext()).use { realm ->
            val currentUser: User? = realm.where(User::class.java).findFirst()
            if (currentUser != null) {
                User.tokenString(currentUser)
            } else {
                ""
            }
        }


        enable.setOnClickListener {
            view.findViewById<ProgressBar>(R.id.pairViewProgress).visibility = View.VISIBLE


            // Kept in a field so the removed hook, or a later tap, can cancel it.
            widgetCall?.cancel()
            widgetCall = API.getInstance().bankingApi.mxBankingWidget(token)

            widgetCall?.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Cancelled calls come from the removed hook or a newer tap, and returning
                    // here keeps a stale response from touching the view or pushing a screen.
                    if (call.isCanceled) return

                    if (response.isSuccessful) {

                        val result = response.body()
                        view.findViewById<ProgressBar>(R.id.pairViewProgress).visibility = View.GONE

                        if (result != null) {
                            val url =
                                    result.get("connect_widget_url").asString


                            // The finish callback pops the widget and pushes the email step, so
                            // the widget does not stay underneath it in the stack.
                            val gen = MXBankWidgetVG(url) {
                                stack.pop()
                                stack.push(IntroSetEmailTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
                            }
                            stack.push(gen to ViewTransition.FADE_IN_OUT)
                        } else {
                            Snackbar.make(view, R.string.error_getting_banking_url, Snackbar.LENGTH_LONG).show()
                        }
                    } else {
                        // Non-success responses reuse the failure path: the status code and error
                        // body become an HttpResponseException. If reading the body throws, that
                        // exception is passed instead, so the spinner is hidden and the snackbar
                        // shown either way.
                        try {
                            onFailure(call, HttpResponseException(response.code(), response.errorBody()?.string() ?: ""))
                        } catch (e: Exception) {
                            onFailure(call, e)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (call.isCanceled) return
                    view.findViewById<ProgressBar>(R.id.pairViewProgress).visibility = View.GONE
                    Snackbar.make(view, R.string.error_getting_banking_url, Snackbar.LENGTH_LONG).show()
                }
            })

        }


        // Skipping bank tracking makes no request and moves directly to the email step.
        disable.setOnClickListener {
            stack.push(IntroSetEmailTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
        }

        return view
    }
}
