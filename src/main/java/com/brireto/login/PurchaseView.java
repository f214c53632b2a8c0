/*
 * Subscription screen: shows the yearly or monthly price, toggles between them, starts the chosen
 * purchase through BillingManager and, after a successful purchase, logs in with the receipt using
 * the credentials passed in its arguments. The billing manager is created with the view, resumed
 * in the constructor, paused in onDestroy and fed the activity results through onResult.
 */
package com.brireto.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.FirstSyncActivity;
import com.brireto.baseui.ViewContainer;
import com.brireto.login.billing.BillingManager;
import com.brireto.login.tutorial2.IntroCollectiveActivity;
import com.brireto.server.BriretoSession;

public class PurchaseView extends BaseContainedView implements BillingManager.Interface {
    /**
     * Both keys must be present in the arguments; onPurchaseSuccess reads them back to log in.
     */
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";

    TextView mChangeModeView;
    TextView mCostView;

    private boolean yearlyMode = true;

    /**
     * Empty until onPriceFound arrives; the cost text is not filled in before then.
     */
    private String yearlyPrice = "", monthlyPrice = "";
    /**
     * A field initializer runs before the constructor body, so the manager exists when onResume is
     * called below.
     */
    private BillingManager mBillingManager = new BillingManager(this, this);

    public PurchaseView(Context context, ViewContainer viewContainer, Bundle args) {
        super(context, viewContainer, args);

        inflate(getContext(), R.layout.view_purchase, this);
        mChangeModeView = findViewById(R.id.purchase_link_change_mode);
        mCostView = findViewById(R.id.purchase_cost);

        this.findViewById(R.id.purchase_link_change_mode).setOnClickListener(this::onChangeModeClick);
        this.findViewById(R.id.purchase_purchase).setOnClickListener(this::onPurchaseClick);
        this.findViewById(R.id.purchase_log_out).setOnClickListener(this::onLogoutClick);
        // Price lookup results come back through onPriceFound, which refreshes the cost text.
        mBillingManager.onResume();

    }

    public void updateUI() {
        if (yearlyMode) {
            // The price string is inserted into the formatted resource text.
            mCostView.setText(mContext.getString(R.string.purchase_cost_yearly, yearlyPrice));
            mChangeModeView.setText(mContext.getString(R.string.switch_to_monthly));
        } else {
            mCostView.setText(mContext.getString(R.string.purchase_cost_monthly, monthlyPrice));
            mChangeModeView.setText(mContext.getString(R.string.switch_to_yearly));
        }
    }

    void onChangeModeClick(View v) {
        yearlyMode = !yearlyMode;
        updateUI();
    }

    void onPurchaseClick(View v) {
        if (yearlyMode) {
            mBillingManager.gotoYearlyPurchase();
        } else {
            mBillingManager.gotoMonthlyPurchase();
        }
    }

    void onLogoutClick(View v) {
        // Logging out clears the session data and returns to the intro with the history cleared.
        BriretoSession.getInstance(getContext()).clearData();
        container.goToAndClearHistory(IntroCollectiveActivity.class);
    }

    @Override
    public void onDestroy() {
        mBillingManager.onPause();
        super.onDestroy();
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        super.onResult(requestCode, resultCode, data);
        // Forwarding the result lets the billing manager finish a purchase flow that returns
        // through the activity.
        mBillingManager.onResult(requestCode, resultCode, data);
    }

    @Override
    public void onPriceFound(String yearly, String monthly) {
        this.yearlyPrice = yearly;
        this.monthlyPrice = monthly;

        updateUI();
    }

    @Override
    public void onPurchaseSuccess(String receipt, String developerPurchasePayload) {
        //Try to log in with the purchase receipt
        final BriretoSession session = BriretoSession.getInstance(mContext);
        // The listener removes itself on success or failure so it does not react to later logins;
        // the expired callback only shows a message and keeps it registered.
        session.addListener(new BriretoSession.BriretoSessionListener() {
            @Override
            public void onLoginSuccess() {
                Toast.makeText(mContext, "Log in successful!", Toast.LENGTH_SHORT).show();
                session.removeListener(this);
                container.goToAndClearHistory(FirstSyncActivity.class);
            }

            @Override
            public void onUserSaved() {

            }

            @Override
            public void onLoginFailed(String message) {
                session.removeListener(this);

                Toast.makeText(mContext, R.string.error_purchase_login_issue, Toast.LENGTH_LONG).show();
                Toast.makeText(mContext, receipt, Toast.LENGTH_LONG).show();
                container.goToAndClearHistory(IntroCollectiveActivity.class);
            }

            @Override
            public void onLoginExpired() {
                Toast.makeText(mContext, "Contact support immediately, something has gone wrong with your purchase.", Toast.LENGTH_LONG).show();
            }
        });
        // The listener is added before the request starts, so even a fast reply is delivered to
        // it.
        session.loginUserWithReceipt(mArguments.getString(EXTRA_USERNAME), mArguments.getString(EXTRA_PASSWORD), receipt, developerPurchasePayload);
    }

    @Override
    public void onPurchaseRetrieved(String receipt, String developerPurchasePayload, String error) {

    }

}
