/*
 * Turns unclassified smart matches into ClassifiableExpense lists for a listener and passes saves
 * and deletes to a SmartMatchProvider. The constructor reads the current user's token, currency
 * and default business from Realm, makes a detached snapshot of the businesses, and builds the
 * provider from Realm storage, a page saved in prefs and the application's enumerator. It then
 * subscribes to the provider's list stream on the main thread. Each emitted list, or the
 * provider's current items from loadSmartMatches, gets a business per item: its own, else its
 * account's business from the snapshot, else the default. A Realm change listener keeps the
 * currency flag, the snapshot and the default business up to date.
 */
package com.brireto.expense;

import com.brireto.application.BriretoApplication;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.datamanagers.CategoryDataManager;
import com.brireto.dataproviders.BasePagedProvider;
import com.brireto.dataproviders.ServerPagedEnumerator;
import com.brireto.dataproviders.SmartMatchProvider;
import com.brireto.dataproviders.localstorage.ExpenseRealmStorage;
import com.brireto.dataproviders.localstorage.LocalStorage;
import com.brireto.dataproviders.localstorage.SmartMatchRealmStorage;
import com.brireto.misc.PageType;
import com.brireto.model.ClassifiableExpense;
import com.brireto.model.Page;
import com.brireto.realm.Business;
import com.brireto.realm.Category;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.server.API;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class UnclassifiedExpenseManager implements Disposable {

    /**
     * Adds editing, resume and match-display callbacks to the paged-provider and classify-view
     * callbacks, so one object can receive all of them.
     */
    public interface UnclassifiedExpenseListener
            extends BasePagedProvider.PagedProviderListener,
            ClassifyExpenseView.ClassifyExpenseViewListener {
        void editClassifiable(ClassifiableExpense smartMatch);

        void onResume();

        void showMatches(List<ClassifiableExpense> smartMatches);
    }

    private UnclassifiedExpenseListener listener;
    /**
     * True when the user's cash unit is "USD"; it stays true when there is no current user. Each
     * ClassifiableExpense built here is given this value.
     */
    public boolean isUSA = true;
    /**
     * Detached copies, looked up by id when an expense's account names a business.
     */
    private List<Business> businesses = new ArrayList<>();
    private String mToken;
    /**
     * Last fallback when neither the expense nor its account gives a business.
     */
    private Business defaultBusiness;
    private CategoryDataManager categoryManager;
    private BusinessDataManager businessManager;
    private LocalStorage<SmartMatch> matchStorage;
    private SmartMatchProvider provider;
    private Disposable matchListDisposable;

    /**
     * With no current user, mToken stays null and is still passed to the enumerator and the
     * provider, and no Realm change listener is registered, so the businesses are never refreshed.
     */
    public UnclassifiedExpenseManager(ViewContainer container) {
        Realm realm = container.getRealm();
        User currentUser = User.getCurrent(realm);
        if (currentUser != null) {
            mToken = User.tokenString(currentUser);
            listenToRealmChanges(realm);
            Variables variables = currentUser.getVariables();
            isUSA = variables.getCash_unit().equals("USD");
            if (variables.getDefault_business() != null) {
                defaultBusiness = realm.copyFromRealm(variables.getDefault_business());
            }
        }

        // This snapshot is used for account-business lookup. It is refreshed on every realm
        // change.
        businesses = realm.copyFromRealm(realm.where(Business.class).findAll());
        categoryManager = new CategoryDataManager(container.getContainerActivity(), container.getRealm());
        businessManager = new BusinessDataManager(container.getContainerActivity(), container.getRealm());

        matchStorage = new SmartMatchRealmStorage(realm);
        ExpenseRealmStorage expenseStorage = new ExpenseRealmStorage(realm);
        // Restores the saved paging state under the key "com.brireto.smartmatch.page".
        Page<SmartMatch> smartMatchPage = Page.getPageFromPrefs(container.getContainerActivity(), "com.brireto.smartmatch.page", PageType.UNCLASSIFIED_EXPENSE);
        ServerPagedEnumerator<SmartMatch> smartMatchCount = ((BriretoApplication) container
                .getContainerActivity()
                .getApplicationContext())
                .getSmartMatchEnumerator(mToken);

        provider = new SmartMatchProvider(
                matchStorage,
                expenseStorage,
                API.getInstance().apiService,
                mToken,
                smartMatchPage
        );

        provider.smartMatchCount = smartMatchCount;

        // Lists emitted before a listener is added are converted but not shown; loadSmartMatches
        // can show the provider's current items later.
        matchListDisposable = provider.getListObs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<SmartMatch>>() {
                    @Override
                    public void accept(List<SmartMatch> smartMatches) throws Exception {
                        processMatchList(smartMatches);
                    }
                });
    }

    /**
     * Ends the list subscription and drops the listener and provider. After this, hasMore, the
     * saves, deleteItem, loadSmartMatches and addUnclassifiedExpenseListener must not be called,
     * because provider is null.
     */
    @Override
    public void dispose() {
        if (matchListDisposable != null) {
            matchListDisposable.dispose();
        }
        matchListDisposable = null;
        listener = null;
        provider = null;
    }

    /**
     * Checks only the subscription and the listener, not the provider.
     */
    @Override
    public boolean isDisposed() {
        return matchListDisposable == null && listener == null;
    }

    /**
     * Unlike the constructor, falls back to the first stored business when the user has no
     * default. With no business stored, first() throws IndexOutOfBoundsException; it is caught,
     * leaving isUSA and businesses already updated and defaultBusiness unchanged.
     */
    private void listenToRealmChanges(Realm realm) {
        realm.addChangeListener(new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                try {
                    User currentUser = User.getCurrent(realm);
                    if (currentUser != null) {
                        Variables variables = currentUser.getVariables();
                        isUSA = variables.getCash_unit().equals("USD");
                        businesses = realm.copyFromRealm(realm.where(Business.class).findAll());
                        if (variables.getDefault_business() != null) {
                            defaultBusiness = realm.copyFromRealm(variables.getDefault_business());
                        } else {
                            defaultBusiness = realm.copyFromRealm(realm.where(Business.class).findAll().first());
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // No business stored yet
                }
            }
        });
    }

    /**
     * Holds one listener at a time; a new call replaces the old one here and in the provider.
     */
    public void addUnclassifiedExpenseListener(UnclassifiedExpenseListener listener) {
        this.listener = listener;
        provider.setProviderListener(listener);
    }

    public void hasMore() {
        provider.hasMore();
    }

    /**
     * The personal flag is set on the expense, then its smart match is saved under the smart
     * match's id.
     */
    public void saveAsPersonal(ClassifiableExpense item) {
        item.setPersonal(true);
        provider.saveItem(item.getSmartMatch().getId(), item.getSmartMatch());
    }

    public void saveAsBusiness(ClassifiableExpense item) {
        item.setPersonal(false);
        provider.saveItem(item.getSmartMatch().getId(), item.getSmartMatch());
    }

    /**
     * Deletes under the transaction's id, not under the smart match id that saves use.
     */
    public void deleteItem(ClassifiableExpense item) {
        provider.deleteItem(item.getSmartMatch().getTransaction().getId(), item.getSmartMatch());
    }

    /**
     * Reads the provider's current items synchronously instead of waiting for the next stream
     * emission.
     */
    public void loadSmartMatches() {
        processMatchList(provider.getItems());
    }

    /**
     * Without a listener the converted list is thrown away.
     */
    private void processMatchList(List<SmartMatch> smartMatchArray) {
        List<ClassifiableExpense> expenses = createExpenseListFromMatches(smartMatchArray);
        if (listener != null) {
            listener.showMatches(expenses);
        }
    }

    /**
     * An expense that has its own business keeps it, and the account is used only when that is
     * null. For example, with no business and an account business id of 5, the snapshot is
     * searched for id 5. If no business matches, the result is null and defaultBusiness is used.
     */
    private List<ClassifiableExpense> createExpenseListFromMatches(List<SmartMatch> smartMatchArray) {
        List<ClassifiableExpense> expenses = new ArrayList<>();
        for (SmartMatch loadedMatch : smartMatchArray) {
            ClassifiableExpense expense = new ClassifiableExpense(loadedMatch, isUSA, false, matchStorage);
            long accountBusinessId = -1;
            Business business = expense.getBusiness();
            if (business == null && expense.getAccount() != null) {
                accountBusinessId = expense.getAccount().getBusiness();
            }

            if (accountBusinessId != -1) {
                Business accountBusiness = null;
                for (Business b : businesses) {
                    if (b.getId() == accountBusinessId) {
                        accountBusiness = b;
                        break;
                    }
                }

                business = accountBusiness;
            }

            if (business == null) {
                business = defaultBusiness;
            }

            expense.setBusiness(business);

            expenses.add(expense);
        }
        return expenses;
    }

    /**
     * Delegates to the category manager built on the container's Realm.
     */
    public Category getCategoryById(long categoryId) {
        return categoryManager.getFromId(categoryId);
    }

    /**
     * Delegates to the business manager, not to the businesses snapshot.
     */
    public Business getBusinessById(long businessId) {
        return businessManager.getFromId(businessId);
    }

    /**
     * Forwards the resume only when a listener is attached.
     */
    public void onResume() {
        if (listener != null) {
            listener.onResume();
        }
    }

    /**
     * Gives empty bodies for the listener callbacks so a subclass overrides only the ones it
     * needs.
     */
    abstract static class UnclassifiedExpenseListenerAdapter implements UnclassifiedExpenseListener {

        @Override
        public void editClassifiable(ClassifiableExpense smartMatch) {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void showMatches(List<ClassifiableExpense> smartMatches) {

        }

        @Override
        public void savePage(Page page, String prefsKey) {

        }

        @Override
        public void showLoading() {

        }

        @Override
        public void showEmptyLayout() {

        }

        @Override
        public void hideLoading() {

        }

        @Override
        public void onNetworkFailure() {

        }

        @Override
        public void onBadRequest(Response<?> response, String failedRequestTag) {

        }

        @Override
        public void onUnexpectedError() {

        }

        @Override
        public void onItemSaved() {

        }

        @Override
        public void onItemDeleted() {

        }

        @Override
        public void onCancelClicked() {

        }

        @Override
        public void onDeleteClicked(ClassifiableExpense expense) {

        }

        @Override
        public void onSaveClicked(ClassifiableExpense expense) {

        }

        @Override
        public void onEventsClicked(ClassifiableExpense expense) {

        }

        @Override
        public void onContactsClicked(ClassifiableExpense expense) {

        }

        @Override
        public void onBusinessClicked(ClassifiableExpense expense) {

        }

        @Override
        public void onReceiptClicked(ClassifiableExpense expense) {

        }

        @Override
        public void onReceiptInfoClicked(ClassifiableExpense expense) {

        }

        @Override
        public void onCategoryClicked(ClassifiableExpense expense) {

        }
    }
}
