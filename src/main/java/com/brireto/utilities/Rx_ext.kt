/*
 * Provides Rx Singles that each open a Realm for a View, then emit either that Realm or a data
 * object built on it. Opening happens when a subscriber subscribes, so each subscription gets its
 * own Realm. Closing that Realm is tied to disposing the subscription, so whatever is emitted can
 * be used only until the subscriber disposes.
 */
package com.brireto.utilities

import android.view.View

import com.brireto.application.BriretoApplication
import com.brireto.baseui.ViewContainer
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.datamanagers.ExpenseDataManager
import com.brireto.datamanagers.IncomeDataManager
import com.brireto.datamanagers.SalesCategoryDataManager
import com.brireto.datamanagers.TripDataManager
import com.brireto.datamanagers.TripUnclassifiedDataManager
import com.brireto.dataproviders.SmartMatchProvider
import com.brireto.dataproviders.localstorage.ExpenseRealmStorage
import com.brireto.dataproviders.localstorage.SmartMatchRealmStorage
import com.brireto.misc.PageType
import com.brireto.model.Page
import com.brireto.realm.SmartMatch
import com.brireto.realm.User
import com.brireto.server.API

import io.reactivex.Single
import io.reactivex.disposables.Disposables
import io.realm.Realm

/**
 * Emits a Realm instance; the Realm is closed when the subscription is disposed.
 */
fun View.rxRealm(): Single<Realm> =
        Single.create {
            val realm = BriretoApplication.getRealm(context.applicationContext)
            // The close action is set before onSuccess, so a subscriber that disposes straight
            // away from inside onSuccess still gets the Realm closed.
            it.setDisposable(Disposables.fromRunnable { realm.close() })
            it.onSuccess(realm)
        }

fun View.rxTripDataManager(): Single<TripDataManager> =
        Single.create {
            // The manager receives the View's own context but the Realm opened from the
            // application context. The manager and the Realm it holds are valid only until
            // disposal. The same holds for every factory below.
            val realm = BriretoApplication.getRealm(context.applicationContext)
            it.setDisposable(Disposables.fromRunnable { realm.close() })
            it.onSuccess(TripDataManager(context, realm))
        }

fun View.rxUnclassifiedTripManager(): Single<TripUnclassifiedDataManager> =
        Single.create {
            val realm = BriretoApplication.getRealm(context.applicationContext)
            it.setDisposable(Disposables.fromRunnable { realm.close() })
            it.onSuccess(TripUnclassifiedDataManager(context, realm))
        }

fun View.rxIncomeDataManager(): Single<IncomeDataManager> =
        Single.create {
            val realm = BriretoApplication.getRealm(context.applicationContext)
            it.setDisposable(Disposables.fromRunnable { realm.close() })
            it.onSuccess(IncomeDataManager(context, realm))
        }

fun View.rxBusinessDataManager(): Single<BusinessDataManager> =
        Single.create {
            val realm = BriretoApplication.getRealm(context.applicationContext)
            it.setDisposable(Disposables.fromRunnable { realm.close() })
            it.onSuccess(BusinessDataManager(context, realm))
        }

fun View.rxSalesCatDataManager(): Single<SalesCategoryDataManager> =
        Single.create {
            val realm = BriretoApplication.getRealm(context.applicationContext)
            it.setDisposable(Disposables.fromRunnable { realm.close() })
            it.onSuccess(SalesCategoryDataManager(context, realm))
        }

fun View.rxExpenseDataManager(): Single<ExpenseDataManager> =
        Single.create {
            val realm = BriretoApplication.getRealm(context.applicationContext)
            it.setDisposable(Disposables.fromRunnable { realm.close() })
            it.onSuccess(ExpenseDataManager(context, realm))
        }

fun View.rxSmartMatchProvider(): Single<SmartMatchProvider> =
        Single.create {
            val realm = BriretoApplication.getRealm(context.applicationContext)
            // The token belongs to the current user as read from this same Realm.
            val token = User.tokenString(User.getCurrent(realm))
            // The View's context must implement ViewContainer. Otherwise the cast throws inside
            // create, and Single.create reports that to the subscriber as onError rather than
            // emitting.
            val page: Page<SmartMatch> = Page.getPageFromPrefs((context as ViewContainer).containerActivity,
                    "com.brireto.smartmatch.page", PageType.UNCLASSIFIED_EXPENSE) // get last page from preferences
            // Both storages and the provider work on the single Realm opened above. The API
            // service comes from the shared API instance.
            val smProvider = SmartMatchProvider(SmartMatchRealmStorage(realm), ExpenseRealmStorage(realm), API.getInstance().apiService, token, page)
            it.setDisposable(Disposables.fromRunnable { realm.close() })
            it.onSuccess(smProvider)
        }
