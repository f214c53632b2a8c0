/*
 * Polls the banking API every five seconds for the institution list, keeps only the entry whose
 * institutionId matches the given institution, and passes it on once it has at least one account.
 * Each tick calls observeBanks, which wraps an asynchronous Retrofit call and turns failures into
 * an empty list, so polling continues instead of erroring. The chain errors if 45 seconds pass
 * without an emitted item, and results arrive on the Android main thread.
 */
package com.brireto.settings

import com.brireto.model.Institution
import com.brireto.server.API
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.toObservable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

object AccountsPollTask {

    /**
     * A match with no accounts is dropped, so later ticks keep trying.
     */
    private var filterEmptyAccounts: (Institution) -> Boolean = { !it.accounts.isEmpty() }

    fun pollForAccounts(institution: Institution, tokenString: String): Observable<Institution> {
        // The interval never ends, so after accounts appear each later tick can emit the
        // institution again until the subscriber disposes.
        return Observable.interval(5, TimeUnit.SECONDS)
                .flatMap {
                    observeBanks(tokenString)
                }
                .flatMap(mapBanksToInstitution(institution))
                .filter(filterEmptyAccounts)
                .timeout(45, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun mapBanksToInstitution(institution: Institution): (List<Institution>) -> Observable<Institution> {
        // An empty list from a failed request emits nothing for that tick, and duplicate IDs each
        // emit.
        return { banks ->
            banks.filter { it.institutionId == institution.institutionId }
                    .toObservable()
        }
    }

    // Failed or unsuccessful requests emit an empty list instead of an error.
    internal fun observeBanks(tokenString: String?): Observable<List<Institution>> {
        return Observable.create { emitter: ObservableEmitter<List<Institution>> ->
            val bankingApi = API.getInstance().bankingApi
            val call = bankingApi.getInstitutions(tokenString ?: "")
            call.enqueue(object : Callback<List<Institution>> {
                override fun onFailure(call: Call<List<Institution>>, t: Throwable) {
                    emitter.onNext(arrayListOf())
                    emitter.onComplete()
                }

                override fun onResponse(call: Call<List<Institution>>, response: Response<List<Institution>>) {
                    if (response.isSuccessful) {
                        if (!emitter.isDisposed) {
                            emitter.onNext(response.body()!!)
                            emitter.onComplete()
                        }
                    } else {
                        if (!emitter.isDisposed) {
                            emitter.onNext(arrayListOf())
                            emitter.onComplete()
                        }
                    }


                }

            })
            // Disposing, as on timeout, cancels the in-flight request.
            emitter.setDisposable(Disposables.fromRunnable { call.cancel() })

        }

    }

}
