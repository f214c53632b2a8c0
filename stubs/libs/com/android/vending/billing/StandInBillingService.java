// Stand-in for the Play Store's billing service (bound with action
// "com.android.vending.billing.InAppBillingService.BIND"). There is no store here, so it answers as
// for a user who has not paid: no purchases, no products, and every buy cancelled by the user.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StandInBillingService extends Service {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle b = response(BILLING_RESPONSE_RESULT_OK);
                b.putStringArrayList("DETAILS_LIST", new ArrayList<>());
                return b;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle b = response(BILLING_RESPONSE_RESULT_OK);
                Intent buy = new Intent(StandInBillingService.this, StandInBuyActivity.class);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
                return b;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle b = response(BILLING_RESPONSE_RESULT_OK);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                return b;
            }
        };
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
