/*
 * Change-password form: checks that the three fields are filled and that new and confirm match,
 * checks connectivity, then sends the new and current passwords as JSON with the user's token and
 * id through Retrofit. One callback, built in the constructor, shows success and closes the view,
 * shows the server's error text parsed from the error body, or reports a network error.
 * mIsRequesting blocks duplicate submits until that callback clears it.
 */
package com.brireto.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.library.Utils;
import com.brireto.realm.User;
import com.brireto.server.API;
import com.brireto.server.BriretoSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordView extends BaseContainedView {
    private boolean mIsRequesting = false;
    private BriretoSession mSession;
    /**
     * Created once and reused for every request from this view.
     */
    private Callback<Void> resetCallback;

    EditText mCurrentPasswordEditText;

    EditText mNewPasswordEditText;

    EditText mConfirmPasswordEditText;

    public ResetPasswordView(Context context, ViewContainer viewContainer, Bundle arguments) {
        super(context, viewContainer, arguments);
        inflate(getContext(), R.layout.view_reset_password,this);
        mCurrentPasswordEditText = findViewById(R.id.reset_password_current);
        mNewPasswordEditText = findViewById(R.id.reset_password_new);
        mConfirmPasswordEditText = findViewById(R.id.reset_password_confirm);
        findViewById(R.id.reset_password_submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClick();
            }
        });

        mSession = BriretoSession.getInstance(mContext);
        initResetCallback();
    }

    @Override
    public void onDestroy(){
        resetCallback = null;
    }

    private void initResetCallback(){
        resetCallback = new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // isSuccessful covers any 2xx response.
                if (response.isSuccessful()) {
                    Toast.makeText(mContext, R.string.message_reset_password_success,Toast.LENGTH_LONG).show();
                    finish();
                    mIsRequesting = false;
                } else {
                    mIsRequesting = false;
                    try{
                            String output;
                                // Any exception while reading or parsing the error body, including
                                // a null body, falls back to the generic error message.
                                output = new String(response.errorBody().bytes());
                            JsonElement element = new JsonParser().parse(output);
                            Toast.makeText(mContext, Utils.jsonElementToString(element), Toast.LENGTH_LONG).show();
                    }catch(Exception e){
                        Toast.makeText(mContext, R.string.error_resetting_password, Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(mContext, R.string.error_network_access_unavailable, Toast.LENGTH_LONG).show();
                mIsRequesting = false;
            }
        };
    }

    /**
     * Returns the string resource id of the first failed check, in the order current, new,
     * confirm, match, or 0 when all pass; new "abc" with confirm "abd" gives
     * validation_password_verify_wrong.
     */
    private int validate(){
        if(mCurrentPasswordEditText.getText().toString().isEmpty())
            return R.string.validation_password_current_empty;
        if(mNewPasswordEditText.getText().toString().isEmpty())
            return R.string.valication_password_new_empty;
        if(mConfirmPasswordEditText.getText().toString().isEmpty())
            return R.string.validation_password_verify_empty;
        if(!mConfirmPasswordEditText.getText().toString().equals(mNewPasswordEditText.getText().toString()))
            return R.string.validation_password_verify_wrong;
        return 0;
    }

    public void onSubmitClick(){
        final int error_string;
        // 0 can stand for success because Android resource ids are never 0.
        if ((error_string = validate()) != 0) {
            Toast.makeText(mContext, error_string, Toast.LENGTH_LONG).show();
            return;
        }
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            if (!mIsRequesting) {
                mIsRequesting = false;
                // The signed-in user is read from the container's Realm and supplies the token and
                // id for the request.
                User user = mSession.getUser(getContainer().getRealm());
                JsonObject data = new JsonObject();
                data.addProperty("new_password", mNewPasswordEditText.getText().toString());
                data.addProperty("current_password", mCurrentPasswordEditText.getText().toString());
                API.getInstance().apiService.resetPassword(User.tokenString(user),user.getId(), data)
                        .enqueue(resetCallback);
                // Set after enqueueing and cleared by whichever callback method runs.
                mIsRequesting = true;
            }
        } else {
            Toast.makeText(mContext, R.string.reset_password_no_internet, Toast.LENGTH_LONG).show();
        }
    }
}
