/*
 * Log-in screen: validates email and password, checks connectivity and starts a login through the
 * shared BriretoSession, whose callbacks reach this view only while it is attached. On success it
 * either returns RESULT_OK to a re-login caller or moves to the first sync screen. When the server
 * rejects the receipt, it first tries to restore an existing purchase through BillingManager and
 * logs in again with it; if that fails, it opens PurchaseView carrying the typed credentials.
 */
package com.brireto.login;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.FirstSyncActivity;
import com.brireto.baseui.ViewContainer;
import com.brireto.login.billing.BillingManager;
import com.brireto.login.tutorial2.IntroCollectiveActivity;
import com.brireto.server.BriretoSession;

public class LogInView extends BaseContainedView
        implements BriretoSession.BriretoSessionListener, BillingManager.Interface {

    private BriretoSession session;
    /**
     * Blocks a second login while one is pending; the result callbacks clear it.
     */
    private boolean isRequesting = false;
    /**
     * Makes the purchase restore run at most once; a second invalid-receipt reply goes to the
     * purchase screen instead.
     */
    private boolean attemptedToRetrievePurchase = false;

    public final static String EXTRA_RE_LOGIN = "com.brireto.EXTRA_RE_LOGIN";

    TextView email;
    TextView password;
    ProgressBar progress;
    private boolean reLoginRequest = false;
    private BillingManager billingManager = null;

    public LogInView(Context context, ViewContainer viewContainer, Bundle args) {
        super(context, viewContainer, args);

        inflate(getContext(), R.layout.intro_login, this);
        email = findViewById(R.id.emailField);
        password = findViewById(R.id.passwordField);
        progress = findViewById(R.id.loginProgress);

        this.findViewById(R.id.log_in_submit).setOnClickListener(this::onSubmitClick);
        this.findViewById(R.id.log_in_forgot).setOnClickListener(this::onLoginForgotPassword);
        this.findViewById(R.id.goToSignUp).setOnClickListener(this::createAccount);

        // The arguments Bundle must not be null; a missing flag means a normal first login.
        reLoginRequest = args.getBoolean(EXTRA_RE_LOGIN, false);

        session = BriretoSession.getInstance(mContext);
    }

    public void onSubmitClick(View v) {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();


        //Validate
        if (email.getText().toString().isEmpty()) {
            Toast.makeText(mContext, R.string.validation_email_empty, Toast.LENGTH_LONG).show();
            return;
        }
        if (password.getText().toString().isEmpty()) {
            Toast.makeText(mContext, R.string.validation_password_empty, Toast.LENGTH_LONG).show();
            return;
        }

        if (isConnected) {
            if (!isRequesting) {
                // An empty receipt selects the plain login path in performLogin.
                performLogin("", "");
            }
        } else {
            Toast.makeText(mContext, "Internet is required to log in.", Toast.LENGTH_LONG).show();
        }
    }

    private void performLogin(String receipt, String purchaseToken) {
        String username = email.getText().toString(), pass = password.getText().toString();
        // A non-empty receipt comes from a restored purchase and is sent together with its token.
        if (receipt.isEmpty()) {
            session.loginUser(username, pass);
        } else {
            session.loginUserWithReceipt(username, pass, receipt, purchaseToken);
        }
        isRequesting = true;
        progress.setVisibility(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so session results after detach do not reach this view.
        session.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        session.removeListener(this);
        billingManager = null;
    }

    @Override
    public void onLoginSuccess() {
        progress.setVisibility(INVISIBLE);
        isRequesting = false;
        password.setText("");
        // The view moves on only when the session reports a logged-in user.
        if (session.isLoggedIn()) {
            if (reLoginRequest) {
                // A re-login request ends this screen with RESULT_OK so the caller can continue.
                setResult(Activity.RESULT_OK, null);
                finish();
            } else {
                container.goToAndClearHistory(FirstSyncActivity.class);
                getContainer().getContainerActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
        }
        password.setText("");
    }

    @Override
    public void onLoginFailed(String message) {
        String thisMessage;

        // A null message is shown as the default wrong-credentials text.
        if (message == null)
            thisMessage = "Wrong email or password.";
        else if (message.contains("Invalid receipt")) {
            if (!attemptedToRetrievePurchase) {
                // The progress bar stays visible and isRequesting stays true until
                // onPurchaseRetrieved clears them.
                onLoginExpired();
                return;
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.login_error) + ": " + message, Toast.LENGTH_LONG).show();
                proceedToPurchaseView();
                return;
            }
        } else
            thisMessage = message;
        Toast.makeText(mContext, mContext.getString(R.string.login_error) + ": " + thisMessage, Toast.LENGTH_LONG).show();
        progress.setVisibility(INVISIBLE);
        isRequesting = false;
    }

    @Override
    public void onLoginExpired() {
        // This view is passed in as the BillingManager.Interface, so the outcome comes back
        // through the Interface callbacks below, such as onPurchaseRetrieved.
        billingManager = new BillingManager(this, this);
        billingManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Errors from pausing the billing manager are ignored.
        if (billingManager != null) {
            try {
                billingManager.onPause();
            } catch (Exception ignore) {

            }
        }
    }


    void onLoginForgotPassword(View view) {
        container.goTo(ForgotPasswordView.class);
    }

    void createAccount(View view){
        container.goTo(IntroCollectiveActivity.class);
    }

    @Override
    public void onPriceFound(String yearly, String monthly) {

    }

    @Override
    public void onPurchaseSuccess(String receipt, String purchaseToken) {

    }

    @Override
    public void onPurchaseRetrieved(String receipt, String developerPurchasePayload, String error) {
        // Set first, so an invalid receipt on the retried login leads to the purchase screen
        // rather than another restore.
        attemptedToRetrievePurchase = true;
        progress.setVisibility(INVISIBLE);
        isRequesting = false;
        if (error == null) {
            // The NO_PURCHASES value means nothing to restore; any other receipt is retried with
            // the payload as the purchase token.
            if (receipt.equals(BillingManager.Companion.getNO_PURCHASES()))
                proceedToPurchaseView();
            else
                performLogin(receipt, developerPurchasePayload);
        } else {
            proceedToPurchaseView();
        }
    }

    private void proceedToPurchaseView() {
        Bundle bundle = new Bundle();
        // The credentials go along so PurchaseView can log in with the new receipt after buying.
        String username = email.getText().toString(), pass = password.getText().toString();
        bundle.putString(PurchaseView.EXTRA_USERNAME, username);
        bundle.putString(PurchaseView.EXTRA_PASSWORD, pass);
        container.goTo(PurchaseView.class, bundle);
    }

    @Override
    public void onUserSaved() {

    }
}
