/*
 * Shows a screen that lists linked banks and lets the user add, retry or remove one, or open a
 * bank's accounts by tapping it. The init block inflates the layout and wires the BanksAdapter
 * callbacks and the buttons. It may also start the add-bank flow at once when the arguments ask
 * for it. While the view is started, it subscribes to the BankingPresenter observable and feeds
 * each BankingState into the adapter on the main thread, and onStop disposes that subscription.
 * The progress indicator is shown when listening or launching begins, and hidden on each state
 * update or on stop.
 */
package com.brireto.settings

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.banking.BankStatus
import com.brireto.banking.BankingPresenter
import com.brireto.banking.BankingState
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.baseui.launchMxBankingWidget
import com.brireto.model.Institution
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.server.BriretoSession
import com.brireto.ui.ConfirmationDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.view_manage_banks.view.*

import timber.log.Timber

class ManageBanksView(context: Context, container: ViewContainer, arguments: Bundle?) : BaseContainedView(context, container, arguments) {
    var bankingDisposable: Disposable? = null
    /**
     * Read from the arguments once in init and cleared after the add flow starts, so the flag
     * cannot trigger a second launch.
     */
    var immediatelyAddBank = false

    companion object {
        const val EXTRA_ADD_BANK = "BANKS_VIEW_ADD_BANK"
    }

    init {
        inflate(context, R.layout.view_manage_banks, this)
        immediatelyAddBank = arguments?.getBoolean(EXTRA_ADD_BANK, false) ?: false
        bankList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        bankList.adapter = BanksAdapter(object : BanksAdapter.BanksAdapterListener {
            override fun onSelected(bankState: BankingState, bank: Institution) {
                bankSelected(bankState, bank)
            }

            override fun onDelete(bank: Institution) {
                deleteBank(bank)
            }
        })
        back.setOnClickListener { onBackPressed() }
        add.setOnClickListener { launchBanking() }

        if (immediatelyAddBank) {
            launchBanking()
            immediatelyAddBank = false
        }
    }

    private fun bankSelected(bankState: BankingState, bank: Institution) {
        // A bank in error state gets a dialog whose confirm action relaunches the widget with that
        // bank's memberGuid; any other status opens the bank's accounts instead.
        if (bankState.statusForInstitution(bank.institutionId) == BankStatus.BANK_STATUS_ERROR) {
            ConfirmationDialog(this, resources.getString(R.string.error), resources.getString(R.string.bank_error_x, bank.detailStatus), Runnable { launchBanking(memberGuid = bank.memberGuid) }).show()
        } else {
            goToBankAccounts(bank.institutionId)
        }
    }

    private fun launchBanking(memberGuid: String? = null) {
        // Keeps its initial value when no User row is stored; the Realm is closed by use once the
        // token has been read.
        var token = ""
        BriretoApplication.getRealm(context).use { realm ->
            realm.where(User::class.java).findFirst()?.let { user ->
                token = User.tokenString(user)
            }
        }


        pairViewProgress.visibility = VISIBLE

        // The error callback shows a Snackbar that closes this view when it is dismissed.
        container.launchMxBankingWidget(token, memberGuid, null, { displayError() })
    }

    private fun displayError() {
        val w = Snackbar.make(this, R.string.error_launching_bank_view, Snackbar.LENGTH_LONG)

        w.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                // Runs for every dismissal event, whether the Snackbar timed out or was swiped, so
                // the screen always finishes after a launch error.
                finish()
            }
        })

        w.show()
    }

    override fun onStart() {
        listenToBanking()
        super.onStart()
    }

    override fun onStop() {
        // Disposing here and resubscribing in onStart keeps at most one live subscription across
        // stop and start cycles.
        bankingDisposable?.dispose()
        bankingDisposable = null
        pairViewProgress.visibility = View.GONE
        super.onStop()
    }

    private fun listenToBanking() {
        val token = User.tokenString(User.getCurrent(container.realm))
        pairViewProgress.visibility = VISIBLE
        val b = BankingPresenter.getInstance(token, API.getInstance().bankingApi)
        // Updates are moved to the main thread because the callback touches views and the adapter.
        bankingDisposable = b.bankingObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<BankingState> {
            override fun accept(t: BankingState) {
                Timber.d("UPDATED BANKING")
                pairViewProgress.visibility = View.GONE
                (bankList.adapter as BanksAdapter).updateBankState(t)
            }
        })
    }

    private fun deleteBank(bank: Institution) {
        ConfirmationDialog(context, resources.getString(R.string.label_confirm),resources.getString(R.string.prompt_remove_institution), Runnable {
            val token = User.tokenString(BriretoSession.getInstance(context.applicationContext).getUser(container.realm))
            val b = BankingPresenter.getInstance(token, API.getInstance().bankingApi)
            b.deleteInstitution(bank.institutionId)
        }).show()
    }

    private fun goToBankAccounts(iid: Long) {
        val args = Bundle()
        args.putLong("institution_id", iid)
        container.goTo(BankingAccountsView::class.java, args)
    }

}
