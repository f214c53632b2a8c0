// Stand-in for the Play Store's purchase screen: the user cancels the buy at once.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInBuyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", StandInBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED));
        finish();
    }
}
