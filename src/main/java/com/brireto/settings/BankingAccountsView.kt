/*
 * Shows the accounts of one institution, chosen by the id in the arguments, and lets the user link
 * each account to a business. On resume it subscribes to the banking presenter's state stream
 * after 500 ms. Each emitted state rebuilds the list and, if the institution has no accounts yet,
 * starts polling for them, with a ten-second timer that updates the info text. Turning a row's
 * switch off, or returning from the business picker, sends the changed account to the server. One
 * counter shared by all pending work decides when the progress view hides. onPause disposes the
 * subscriptions and cancels the timers that onResume and renderState start.
 */
package com.brireto.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.banking.BankingPresenter
import com.brireto.banking.BankingState
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.library.HttpResponseException
import com.brireto.model.Institution
import com.brireto.model.getLastUpdateDate
import com.brireto.realm.User
import com.brireto.server.API

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.text.DateFormat
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BankingAccountsView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments)
{

	/**
	 * Read once at construction and used for polling and account updates, while token below is
	 * read again on every onResume.
	 */
	private val tokenString: String? = User.tokenString(User.getCurrent(container.realm))
	/**
	 * Bundle.getLong gives 0 when the key is absent.
	 */
	val institutionId = arguments.getLong(EXTRA_INSTITUTION_ID)
	val businessProvider = BusinessDataManager(this)
	private val infoGettingAccounts  = resources.getString(R.string.getting_bank_accounts)
	internal val infoAccountsTakingLong = resources.getString(R.string.accounts_taking_a_while)
	private val infoAccountsTimeout = resources.getString(R.string.accounts_timeout)
	internal var bankPresenter: BankingPresenter? = null
	internal var bankingDisposable: Disposable? = null
	private var accountPollingDisposable:Disposable? = null
	val dateFormat = DateFormat.getDateTimeInstance()
	private lateinit var recyclerView: RecyclerView
	private lateinit var progressView: View
	internal lateinit var infoText: TextView
	var institution: Institution? = null
	/**
	 * Counts outstanding operations: a running poll plus one account update makes it 2, and
	 * progressView stays visible until both have popped.
	 */
	private var progressCount = 0
	var accountId: Long? = null
	/**
	 * Stops renderState from starting a second poll on every emission while one is already
	 * running.
	 */
	var pollingForAccounts = false
	private var updateTimer: Timer? = null
	private var updateTask: TimerTask? = null
	var token = ""

	fun getTokenString(): String?{
		return tokenString
	}

	init{
		try {
			View.inflate(context, R.layout.view_banking_accounts, this)
			recyclerView = findViewById(R.id.banking_accounts_list)
			progressView = findViewById(R.id.pairViewProgress)
			infoText = findViewById(R.id.info_bank_accounts)
			findViewById<View>(com.beltemex.butterfly.maps.R.id.back).setOnClickListener { onBackClicked() }
			findViewById<View>(R.id.button_done).setOnClickListener { onDoneClicked() }
		}
		catch(e: Exception){
			e.printStackTrace()
		}
		// Last-update times on the rows are formatted in the device's default zone.
		dateFormat.timeZone = TimeZone.getDefault()
		token = ""
	}

	companion object{
		const val EXTRA_INSTITUTION_ID = "institution_id"
		const val REQUEST_BUSINESS = 392
	}

	fun onBackClicked() {
		onBackPressed()
	}

	fun onDoneClicked(){
		onBackPressed()
	}

	// Override the normal behavior if we've got a institution and it hasn't linked any accounts.
	override fun onBackPressed() {
		// A local copy lets the null check smart-cast for the nested checks.
		val institution = institution
		// bankPresenter is null before the first onResume and after onPause, and then back is
		// never intercepted.
		if (institution != null && bankPresenter != null) {
			if (institution.accounts.isNotEmpty()) {
				// The checks run only when the institution has accounts. They warn first when
				// nothing is linked, then when a linked account has no business.
				if (!bankPresenter!!.accountsLinkedFor(institution.institutionId)) {
					showWarningDialog(R.string.accounts_warning_title, R.string.warning_no_linked_accounts)
					return
				} else if (bankPresenter!!.linkedAccountWithoutBusiness(institution.institutionId)) {
					showWarningDialog(R.string.accounts_warning_title, R.string.warning_linked_account_no_business)
					return
				}
			}
		}
		super.onBackPressed()
	}

	// Show an AlertDialog with the specified title and message. Dismiss this view if the user confirms.
	private fun showWarningDialog(@StringRes title: Int, @StringRes message: Int) {
		AlertDialog.Builder(context, R.style.BriretoAlertDialog)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.label_cancel) { dialog, which -> dialog.dismiss() }
				.setNegativeButton(R.string.label_im_sure) { dialog, which ->
					dialog.dismiss()
					finish()
				}
				.show()
	}

	override fun onResume() {
		super.onResume()
		// onPause clears bankPresenter, so the token and presenter are fetched again on every
		// resume.
		token = User.tokenString(User.getCurrent(container.realm))
		bankPresenter = BankingPresenter.getInstance(token, API.getInstance().bankingApi)
		postDelayed({
			// The previous subscription is disposed first so that only one stream drives
			// renderState.
			bankingDisposable?.dispose()
			bankingDisposable = bankPresenter?.bankingObservable()?.observeOn(AndroidSchedulers.mainThread())?.subscribe { state -> renderState(state) }
		},500)
	}

	/**
	 * Error path of the poll: ends polling, cancels the ten-second timer and shows the timeout
	 * text in red.
	 */
	private val pullAccountsTimedOut = Consumer<Throwable?>{
		_ ->
		progressPop()
		pollingForAccounts = false
		updateTimer?.cancel()
		infoText.text = infoAccountsTimeout
		infoText.setTextColor(ContextCompat.getColor(context, R.color.classificationRed))
	}
	/**
	 * Success path: ends polling and cancels the timer, then asks the presenter to reload instead
	 * of using the emitted institution directly.
	 */
	private val gotAccounts = Consumer<Institution?>{
		_ ->
		progressPop()
		pollingForAccounts = false
		updateTimer?.cancel()
		bankPresenter!!.reload()
	}

	internal fun renderState(state: BankingState){
		// The done button is hidden whenever the state carries any banking error.
		if (state.bankingErrors.isEmpty()) {
			findViewById<View>(R.id.button_done)?.visibility = View.VISIBLE
		}
		else{
			findViewById<View>(R.id.button_done)?.visibility = View.GONE
		}

		checkForPendingState(state)
		// If no institution matches institutionId this is null; the adapter then shows an empty
		// list and no poll starts.
		institution = state.institutions.firstOrNull { institution -> institution.institutionId == institutionId }

		val manager = LinearLayoutManager(context)
		manager.orientation = LinearLayoutManager.VERTICAL
		recyclerView.layoutManager = manager
		val dividerItemDecoration = DividerItemDecoration(context, manager.orientation)
		val dividerDrawable = ContextCompat.getDrawable(context, R.drawable.divider)
		if (dividerDrawable != null) {
			dividerItemDecoration.setDrawable(dividerDrawable)
		}
		// renderState runs on every emission, so without this guard a new divider would stack on
		// each state.
		if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(dividerItemDecoration)

		// A fresh adapter is built for every state, so every row binds again from the new data.
		recyclerView.adapter = BankingAccountsAdapter(institution)

		institution?.let{if (tokenString != null) checkForAccounts(it, tokenString) }
	}

	private fun checkForAccounts(institution: Institution, tokenString: String) {
		// Order matters: the old poll is disposed, the timer and progress start, and the flag is
		// set before subscribing so that either callback can clear it.
		if (institution.accounts.isEmpty() && !pollingForAccounts) {
			accountPollingDisposable?.dispose()
			infoText.text = infoGettingAccounts
			startUpdateTimer()
			progressPush()
			pollingForAccounts = true
			accountPollingDisposable = AccountsPollTask.pollForAccounts(institution, tokenString).subscribe(gotAccounts, pullAccountsTimedOut)
		}
	}

	// After ten seconds, tell the user that fetching the accounts is taking a while.
	private fun startUpdateTimer() {
		updateTask?.cancel()
		updateTimer?.cancel()
		updateTimer = Timer()
		updateTask = object : TimerTask() {
			override fun run() {
				(context as Activity).runOnUiThread { infoText.text = infoAccountsTakingLong }
			}
		}
		// One-shot delay of 10 * 1000 = 10000 ms.
		updateTimer?.schedule(updateTask, (10 * 1000).toLong())
	}


	private fun checkForPendingState(state: BankingState) {
		val pendingInfoText = findViewById<TextView>(R.id.text_pending_info)
		// The pending note shows only while the state's pendingBanks contains this institution.
		pendingInfoText.visibility = if (state.pendingBanks.contains(institutionId)) View.VISIBLE else View.GONE
	}




	/**
	 * Binds rows using the outer view's dateFormat, container, accountId and progress counter.
	 */
	inner class BankingAccountsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
	{
		lateinit var name: TextView
		lateinit var refresh: TextView
		lateinit var business: TextView
		lateinit var sync: Switch

		init{
			name = itemView.findViewById(R.id.row_bank_account_name)
			refresh = itemView.findViewById(R.id.row_bank_account_refresh)
			business = itemView.findViewById(R.id.row_bank_account_business)
			sync = itemView.findViewById(R.id.row_bank_account_sync)
		}

		fun bind(account: Institution.Account) {
			name.text = account.accountNickname
			val lastUpdateDate = account.getLastUpdateDate()
			if (lastUpdateDate == null) {
				refresh.setText(R.string.never)
			} else {
				refresh.text = refresh.resources.getString(R.string.last_updated_x, dateFormat.format(account.getLastUpdateDate()))
			}
			business.visibility = visibilityForBusinessText(account.business, account)
			business.text = textForBusiness(business.resources, account.business)
			business.setOnClickListener {
				// Remembers the account so onResult can tell which account the chosen business
				// belongs to.
				accountId = account.id
				val arguments = Bundle()
				arguments.putInt("mode", 1)
				arguments.putInt("info_resource", R.string.bank_accounts_businesses_info)
				container.goTo(BusinessesView::class.java, REQUEST_BUSINESS, arguments)
			}
			// The old listener is removed before isChecked is set, so a recycled row's
			// programmatic change doesn't fire the previous account's handler.
			sync.setOnCheckedChangeListener(null)
			// linkedWithBrireto is nullable; null counts as not linked, so the switch is off.
			sync.isChecked = java.lang.Boolean.TRUE == account.linkedWithBrireto
			sync.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
				if (isChecked) {
					accountId = account.id
					val arguments = Bundle()
					arguments.putInt("mode", 1)
					container.goTo(BusinessesView::class.java, REQUEST_BUSINESS, arguments)
				} else {
					// The local account object is changed in place before the PUT is sent.
					account.linkedWithBrireto = isChecked
					progressPush()
					val call = API.getInstance().apiService.putAccount(tokenString, account.id, account)
					call.enqueue(object : Callback<Institution.Account> {
						override fun onResponse(call: Call<Institution.Account>, response: Response<Institution.Account>) {
							if (response.isSuccessful) {
								val account = response.body()
								progressPop()
								// A successful save makes the presenter reload, and the new state
								// re-renders the list.
								BankingPresenter.getInstance(token, API.getInstance().bankingApi).reload()
							} else {
								try {
									// A non-success response becomes an HttpResponseException that
									// is caught at once, so both error paths pop progress and show
									// the same toast.
									val error = if (response.errorBody() != null) response.errorBody()!!.string() else ""
									throw HttpResponseException(response.code(), error)
								} catch (e: Exception) {
									progressPop()
									e.printStackTrace()
									Toast.makeText(context, R.string.error_updating_account, Toast.LENGTH_LONG).show()
								}
							}
						}

						override fun onFailure(call: Call<Institution.Account>, t: Throwable) {
							progressPop()
							t.printStackTrace()
							Toast.makeText(context, R.string.error_updating_account, Toast.LENGTH_LONG).show()
						}
					})

				}
			}
		}

		private fun textForBusiness(resources: Resources, business: Long?): String? {
			return if (business != null) {
				// With a business id, shows that business's name, or the generic label when the
				// provider returns null.
				businessProvider.getFromId(business)?.name ?: resources.getString(R.string.label_business)
			}
			else {
				resources.getString(R.string.select_business)
			}
		}

		private fun visibilityForBusinessText(business: Long?, account: Institution.Account) : Int{
			// INVISIBLE keeps the row's layout space. It applies only when there is no business
			// and linkedWithBrireto isn't TRUE.
			return if(business == null && !java.lang.Boolean.TRUE.equals(account.linkedWithBrireto)) View.INVISIBLE
						 else View.VISIBLE
		}
	}

	inner class BankingAccountsAdapter(institution: Institution?) : RecyclerView.Adapter<BankingAccountsViewHolder>(){
		/**
		 * A null institution gives an empty list.
		 */
		val list = institution?.accounts ?: emptyList()

		override fun getItemCount(): Int = list.size

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BankingAccountsViewHolder {
			val view = LayoutInflater.from(parent.context)
					.inflate(R.layout.row_bank_account, parent, false)
			return BankingAccountsViewHolder(view)
		}

		override fun onBindViewHolder(holder: BankingAccountsViewHolder, position: Int) {
			holder.bind(list[position])
		}
	}


	/**
	 * Handles the return from BusinessesView, which both row paths open with REQUEST_BUSINESS.
	 */
	override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when(requestCode){
			REQUEST_BUSINESS.toInt() -> {
				if (resultCode == Activity.RESULT_OK) {

					// getLongExtra yields 0 when the extra is missing; business is null only when
					// data is null.
					var business = data?.getLongExtra("id", 0)
					// Looks up the account stored in accountId when its row opened the picker.
					var account = institution?.accounts?.firstOrNull { acc -> acc.id == accountId }
					if (account != null) {
						account.linkedWithBrireto = true
						account.business = business
						// The list shows the new link and business before the server replies.
						recyclerView.adapter?.notifyDataSetChanged()
						progressPush()
						val call = API.getInstance().apiService.putAccount(tokenString, account.id, account)
						call.enqueue(object : Callback<Institution.Account> {
							override fun onResponse(call: Call<Institution.Account>, response: Response<Institution.Account>) {
								if (response.isSuccessful) {
									val account = response.body()
									progressPop()
								} else {
									try {
										val error = if (response.errorBody() != null) response.errorBody()!!.string() else ""
										throw HttpResponseException(response.code(), error)
									} catch (e: Exception) {
										progressPop()
										e.printStackTrace()
										Toast.makeText(context, R.string.error_updating_account, Toast.LENGTH_LONG).show()
									}
								}
							}

							override fun onFailure(call: Call<Institution.Account>, t: Throwable) {
								progressPop()
								t.printStackTrace()
								Toast.makeText(context, R.string.error_updating_account, Toast.LENGTH_LONG).show()
							}
						})
					}
				}
			}
		}
	}

	fun progressPush() {
		progressCount++
		progressView.visibility = View.VISIBLE
	}

	fun progressPop() {
		progressCount--
		if (progressCount <= 0)
			// Hides only once every push has been matched, or the count has gone below zero.
			progressView.visibility = View.GONE
	}

	override fun onPause() {
		bankPresenter = null
		bankingDisposable?.dispose()
		accountPollingDisposable?.dispose()
		// Disposing stops the poll's callbacks, so the pop they would have done is done here to
		// keep progressCount balanced.
		if (pollingForAccounts) {
			pollingForAccounts = false
			progressPop()
		}
		updateTask?.cancel()
		updateTimer?.cancel()
	}

}
