/*
 * Keeps the latest banking state and pushes each new state to every subscribed observer. One
 * shared instance, given the caller's token on each getInstance call, fetches institutions
 * asynchronously through BankingApi. A successful fetch is sorted into pending ids and
 * per-institution errors; a failed one becomes a network error on the previous state. Subscribers
 * from bankingObservable get the current state at once, then each later state until they are
 * disposed. Every deletion outcome ends in a reload, so callers see its effect only through the
 * next emitted state.
 */
package com.brireto.banking

import com.brireto.R
import com.brireto.library.HttpResponseException
import com.brireto.model.Institution
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposables
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class BankingPresenter private constructor(private var token: String, val api: BankingApi) {
	companion object {
		private var presenter: BankingPresenter? = null

		/**
		 * The first call creates the instance; later calls keep the first api but replace the
		 * token.
		 */
		fun getInstance(token: String, bankingApi: BankingApi): BankingPresenter {
			if (presenter == null) {
				presenter = BankingPresenter(token, bankingApi)
			}
			presenter!!.token = token
			return presenter!!
		}
	}

	/**
	 * Starts empty with no network error, so subscribers have a state to receive before the first
	 * fetch finishes.
	 */
	internal var state: BankingState = BankingState(arrayListOf(), arrayListOf(), null, arrayListOf())
	internal var emitters: MutableList<ObservableEmitter<BankingState>> = arrayListOf()

	private fun removeDisposedEmitters() {
		(emitters.size - 1 downTo 0).map { emitters[it] }.forEach { emitter ->
			if (emitter.isDisposed) {
				emitters.remove(emitter)
			}
		}
	}

	private fun emitState(state: BankingState) {
		removeDisposedEmitters()
		// Iterating a copy lets disposed emitters be removed during the loop.
		emitters.toList().forEach { emitter ->
			if (!emitter.isDisposed) {
				emitter.onNext(state)
			} else {
				emitters.remove(emitter)
			}
		}
	}

	fun reload() {
		val call = api.getInstitutions(token)

		call.enqueue(object : Callback<List<Institution>> {
			override fun onResponse(call: Call<List<Institution>>?, response: Response<List<Institution>>) {
				if (response.isSuccessful) {
					val resp = response.body()!!
					onInstitutionsReceived(resp)
				} else {
					val e = HttpResponseException(response.code(), response.errorBody()?.string() ?: "")
					state = state.networkError(e)
					emitState(state)
				}
			}
			override fun onFailure(call: Call<List<Institution>>?, t: Throwable?) {
				// A Throwable that is not an Exception leaves the state unchanged and emits
				// nothing.
				if (t != null && t is Exception) {
					state = state.networkError(t)
					emitState(state.networkError(t))
				}
			}
		})
	}

	fun deleteInstitution(id: Long) {
		api.deleteInstitution(token, id).enqueue(object : Callback<Void> {
			override fun onFailure(call: Call<Void>, t: Throwable) {
				reload()
			}

			override fun onResponse(call: Call<Void>, response: Response<Void>) {
				if (response.isSuccessful) {
					val v = response.body()
					reload()
				} else {
					try {
						val code = response.code()
						val errorBody = response.errorBody()
						val responseString = errorBody?.string() ?: ""
						val e = HttpResponseException(code, responseString)
						reload()
					} catch (e: Exception) {
						reload()
					}
				}
			}
		})
	}

	/**
	 * Starts a fetch first; the new subscriber may therefore receive the empty initial state
	 * before the fetched one.
	 */
	fun bankingObservable(): Observable<BankingState> {
		reload()
		return Observable.create { emitter ->
			if (!emitter.isDisposed) {
				emitter.onNext(state)
				emitters.add(emitter)
			}
			emitter.setDisposable(Disposables.fromRunnable { emitters.remove(emitter) })
		}
	}

	/**
	 * Example: a Good institution with no accounts becomes pending; Good with accounts but none
	 * linked gets one warning with accountId -1; each linked account without a business gets its
	 * own warning; any other detailStatus is critical.
	 */
	private fun onInstitutionsReceived(institutions: List<Institution>) {
		val bankingErrors = arrayListOf<BankingError>()
		val pendingIds = arrayListOf<Long>()

		institutions.forEach { institution ->
			val linkedWithBrireto = institution.accounts.map { it.linkedWithBrireto ?: false }
			// True when at least one account is linked; a null link flag counts as false.
			val hasLinkedWithBrireto = if (linkedWithBrireto.any()) linkedWithBrireto.reduce { a, b -> a || b } else false

			// A "Good" institution without accounts is still loading, anything else not "Good" is broken
			if (institution.detailStatus != "Good" || institution.accounts.isEmpty()) {
				if (institution.detailStatus == "Good") {
					Timber.d("INSTITUTION STATUS: PENDING")
					pendingIds.add(institution.institutionId)
				} else {
					bankingErrors.add(BankingErrorCritical(institution.institutionId))
				}
			} else if (!hasLinkedWithBrireto) {
				bankingErrors.add(BankingErrorWarning(institution.institutionId, -1, R.string.error_bank_no_linked_accounts))
			} else {
				institution.accounts.forEach { account ->
					if (account.linkedWithBrireto == true && account.business == null) {
						bankingErrors.add(BankingErrorWarning(institution.institutionId, account.id, R.string.error_bank_link_no_business))
					}
				}

			}
		}

		// Replaces the whole state, which also clears any earlier network error.
		state = BankingState(institutions, bankingErrors, null, pendingIds)
		emitState(state)
	}

	/**
	 * An unknown id, or one with no accounts, gives false.
	 */
	fun accountsLinkedFor(institutionId: Long): Boolean {
		return state.accountsLinkedFor(institutionId) && state.hasAccounts(institutionId)
	}

	fun linkedAccountWithoutBusiness(institutionId: Long): Boolean {
		return state.linkedAccountsWithoutBusiness(institutionId)
	}
}
