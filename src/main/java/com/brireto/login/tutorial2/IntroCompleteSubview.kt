/*
 * Builds the intro's closing screen: it hides its views, then plays a scripted timeline of logo
 * animation, sound and speech lines, with the next button appearing partway through. Tapping next
 * asks the banking API for the user's institutions. It then opens either the bank accounts view
 * for the first institution, if that one still needs setup, or the tabbed home.
 * haveInstitutionWithAccounts wraps the Retrofit call in an Observable that emits a single id,
 * with -1 meaning none, and cancels the call when disposed.
 */
package com.brireto.login.tutorial2

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.model.Institution
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.settings.BankingAccountsView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import kotlin.Pair
import kotlinx.android.synthetic.main.intro_complete.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IntroCompleteSubview(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {

    override fun generate(dependency: ActivityAccess): View {
        val subview = LayoutInflater.from(dependency.context).inflate(R.layout.intro_complete, null)

        val head = subview.brireto_head

        val logo = subview.brireto_logo

        val allSet = subview.all_set

        val speechText = subview.speech_text
        val speechText2 = subview.speech_text2
        val speechText3 = subview.speech_text3
        val speechText4 = subview.speech_text4

        val priceText = subview.price

        val next = subview.next_button

        val progress = subview.progressBar

        subview.onTimeline(R.id.contentContainer) {
            head.animateHead()

            // Every animated view starts invisible so the timeline can reveal them one by one.
            logo.invisible()
            allSet.invisible()
            speechText.invisible()
            speechText2.invisible()
            speechText3.invisible()
            priceText.invisible()
            speechText4.invisible()
            next.invisible()

            waitFor(500L)

            append {
                lottie(logo, TutorialResources.logoAppearAnim)
                growIn(200, allSet)
                sound(allSet, TutorialResources.pops.random())
            }

            speak(speechText, head, R.string.intro_complete_1)

            speak(speechText2, head, R.string.intro_complete_2)

            // The next button is revealed after the second speech line, before the remaining lines
            // and the price are spoken.
            popIn(next)

            speak(speechText3, head, R.string.intro_complete_3)

            speak(priceText, head, R.string.intro_complete_price)

            speak(speechText4, head, R.string.intro_complete_4)
        }

        next.setOnClickListener {

            // The progress bar stays visible until the institution lookup emits or fails; both
            // handlers hide it.
            progress.visibility = View.VISIBLE

            // The Realm is closed when this block ends. The token is read synchronously inside
            // haveInstitutionWithAccounts before the Observable is built, so the asynchronous call
            // does not touch the Realm.
            BriretoApplication.getRealm(dependency.context).use { realm ->
                haveInstitutionWithAccounts(realm)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ instId ->
                            progress.visibility = View.GONE
                            // -1 means no institution needs accounts set up, so the user goes to
                            // the tabbed home; any other value is an institution id.
                            if (instId != -1L) {
                                goToBankAccounts(dependency.context, instId)
                                return@subscribe
                            } else {
                                dependency.context.startActivity(
                                        Intent(dependency.context, TabbedViewContainerActivity::class.java)
                                )
                            }
                        }, {
                            // A stream error is treated like -1 and also lands on the tabbed home.
                            progress.visibility = View.GONE
                            dependency.context.startActivity(
                                    Intent(dependency.context, TabbedViewContainerActivity::class.java)
                            )
                        })
                        .until(subview.removed)
            }

        }

        return subview
    }

    /**
     * The id is passed as the institution_id extra, and the view name selects BankingAccountsView
     * inside ViewContainerActivity.
     */
    private fun goToBankAccounts(context: Context, accountId: Long) {
        var intent = Intent(context, ViewContainerActivity::class.java)
        intent.putExtra("institution_id", accountId)
        intent.putExtra("ViewContainerActivity_view_name", BankingAccountsView::class.java.name)
        context.startActivity(intent)
    }

    // Emits the id of the user's first institution when it still has accounts to set up, otherwise -1.
    private fun haveInstitutionWithAccounts(realm: Realm): Observable<Long> {
        val token = User.tokenString(User.getCurrent(realm))
        return Observable.create<Long> { emitter ->
                val returnCall = API.getInstance().bankingApi.getInstitutions(token ?: "")
                // Disposing the subscription cancels the in-flight request, and the isDisposed
                // checks below drop any late callbacks.
                emitter.setDisposable(Disposables.fromRunnable { returnCall.cancel() })

                returnCall.enqueue(object : Callback<List<Institution>> {
                    override fun onFailure(call: Call<List<Institution>>, t: Throwable) {
                        if (emitter.isDisposed) return
                        emitter.onNext(-1)
                        emitter.onComplete()
                    }

                    override fun onResponse(call: Call<List<Institution>>, response: Response<List<Institution>>) {
                        if (emitter.isDisposed) return
                        // A network failure, a non-2xx response, a null body and an empty list
                        // each yield -1.
                        if (response.isSuccessful == false) {
                            emitter.onNext(-1)
                            emitter.onComplete()
                            return
                        } else {
                            response.body()?.let {
                                if (it.isEmpty())
                                    emitter.onNext(-1)
                                else it.first()!!.let {
                                    // Only the first institution is checked. It qualifies when
                                    // hasAccounts() is true and either accountsLinked() is false
                                    // or linkedAccountsWithoutBusiness() is true. For example,
                                    // hasAccounts true, accountsLinked true and
                                    // linkedAccountsWithoutBusiness false gives -1.
                                    if (it.hasAccounts() && (!it.accountsLinked() || it.linkedAccountsWithoutBusiness())) {
                                        emitter.onNext(it.institutionId)

                                    }
                                    else
                                        emitter.onNext(-1)
                                }

                                // Every branch completes after exactly one value, so the
                                // subscriber sees a single id.
                                emitter.onComplete()
                            }
                                    ?: run {
                                        emitter.onNext(-1)
                                        emitter.onComplete()
                                    }

                        }
                    }
                })
            }
    }
}
