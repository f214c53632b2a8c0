/*
 * Wraps the Play Store in-app billing service (API version 3) for two subscriptions, one monthly
 * and one yearly. onResume binds the service, and onServiceConnected then reads existing
 * subscription purchases and reports them through Interface.onPurchaseRetrieved. It also starts a
 * background task that looks up both prices and reports them through onPriceFound on the UI
 * thread. gotoMonthlyPurchase and gotoYearlyPurchase start the store's buy flow with request code
 * 128, and the host must pass its activity results to onResult so that onPurchaseSuccess fires.
 * onPause unbinds, and the purchase methods need a connected service.
 */
package com.brireto.login.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.widget.Toast
import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * The instance is its own ServiceConnection, so the object passed to bindService is the same one
 * passed to unbindService.
 */
class BillingManager(view: BaseContainedView, private val mInterface: Interface): ServiceConnection{
    companion object {
        private val SKU_SUBSCRIPTION_YEARLY = "com.brireto_yearly_subscription"
        private val SKU_SUBSCRIPTION_MONTHLY = "com.brireto_monthly_subscription"

        /**
         * Passed as the receipt argument, not as an error, so listeners must compare the receipt
         * against this value to detect "no subscription".
         */
        val NO_PURCHASES = "no_purchases_avaiable"

        private val DEVELOPER_PAYLOAD = ""

    }

    private val mContext: Context = view.context
    private val mContainer: ViewContainer = view.container
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every !! on it throws if
     * called while disconnected.
     */
    private var mService: IInAppBillingService? = null

    fun onResume(){
        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        // Pinning the package makes the intent explicit, which bindService requires on Android 5.0
        // and later.
        serviceIntent.`package` = "com.android.vending"
        mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
    }

    fun onPause(){
        try{
            // Unbinding a connection that was never bound throws IllegalArgumentException, a
            // RuntimeException, for example when onPause follows an onResume whose bind failed; it
            // is ignored here.
            mContext.unbindService(this)
        }catch(ex: RuntimeException){}
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder){
        mService = IInAppBillingService.Stub.asInterface(service)

        // Null requests the first page of purchases; the result's continuation token is not read,
        // so only that page is checked.
        retrievePurchases(null)

        // Runs the price query off the main thread; the task keeps only weak references to these
        // three objects.
        SubscriptionsTask(mContainer, mService!!, mInterface).execute()
    }


    private fun retrievePurchases(continuationToken: String?){
        try {
            val purchases = mService!!.getPurchases(3, mContext.packageName, "subs", continuationToken)
            // A missing code yields -1, which takes the same noPurchases path as any other
            // non-zero response.
            val rc = purchases.getInt("RESPONSE_CODE", -1)

            val gson = Gson()
            if (rc == 0) {
                // Each JSON string is parsed by Gson into PurchaseData and sorted newest first by
                // purchaseTime; a missing list becomes empty and reports no purchases.
                val purchaseDataList =
                    purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                        ?.map { gson.fromJson(it, PurchaseData::class.java) }
                        ?.sortedDescending()
                        ?: arrayListOf()

                if (purchaseDataList.isNotEmpty()) {
                    processPurchases(purchaseDataList, purchases)
                } else
                    noPurchases()
            } else
                noPurchases()
        } catch(e: RemoteException){
            e.printStackTrace()
            if(e.localizedMessage != null)
                // On a service failure both receipt and sku are empty and only the error argument
                // carries information.
                mInterface.onPurchaseRetrieved("", "", e.localizedMessage)
            else
                mInterface.onPurchaseRetrieved("", "", "Error retrieving purchases.")
        }
    }

    private fun processPurchases(dataList: List<PurchaseData>, purchaseBundle: Bundle){
        var isPremium = false
        // Stops at the first monthly or yearly entry. Because the list is newest first, purchases
        // at times 100 (yearly) and 200 (monthly) report the monthly one. If the listener throws
        // one of the caught exceptions, the loop moves on to the next entry.
        for(i in dataList.indices){
            if(dataList[i].productId == SKU_SUBSCRIPTION_MONTHLY){
                try {
                    mInterface.onPurchaseRetrieved(dataList[i].purchaseToken, SKU_SUBSCRIPTION_MONTHLY, null)
                    isPremium = true
                    break
                }catch(ex: JSONException){ continue }
                catch(ex: NullPointerException){continue}
                catch(ex: IndexOutOfBoundsException){continue}
            }else if(dataList[i].productId == SKU_SUBSCRIPTION_YEARLY){
                try {
                    mInterface.onPurchaseRetrieved(dataList[i].purchaseToken, SKU_SUBSCRIPTION_YEARLY, null)
                    isPremium = true
                    break
                }catch(ex: JSONException){ continue }
                catch(ex: NullPointerException){continue}
                catch(ex: IndexOutOfBoundsException){continue}
            }
            else{
                //Found other purchases.
            }
        }
        // Reached when no entry matched either subscription or every matching callback threw.
        if(!isPremium){
            //There appears to be no premium subscriptions.
            noPurchases()
        }
    }

    private fun noPurchases(){
        mInterface.onPurchaseRetrieved(NO_PURCHASES, "", null)
    }


    fun gotoMonthlyPurchase(){
        try {
            // The returned bundle carries a PendingIntent under BUY_INTENT that opens the store's
            // purchase screen.
            val buyIntentBundle = mService!!.getBuyIntent(3, mContext.packageName, SKU_SUBSCRIPTION_MONTHLY, "subs", DEVELOPER_PAYLOAD)
            val pendingIntent: PendingIntent? = buyIntentBundle.getParcelable("BUY_INTENT")
            val activity = mContainer.containerActivity
            // Request code 128 must match the check in onResult; the fill-in Intent is empty and
            // the flag mask, flag values and extra flags are all 0.
            activity.startIntentSenderForResult(pendingIntent!!.intentSender, 128, Intent(), Integer.valueOf(0).toInt(), Integer.valueOf(0).toInt(), Integer.valueOf(0).toInt())
        }catch(e: RemoteException){
            e.printStackTrace()
        }catch(e: IntentSender.SendIntentException){
            e.printStackTrace()
        }
    }
    fun gotoYearlyPurchase(){
        try {
            // Same flow as the monthly purchase but with the yearly SKU.
            val buyIntentBundle = mService!!.getBuyIntent(3, mContext.packageName, SKU_SUBSCRIPTION_YEARLY, "subs", DEVELOPER_PAYLOAD)
            val pendingIntent: PendingIntent? = buyIntentBundle.getParcelable("BUY_INTENT")
            val activity = mContainer.containerActivity
            activity.startIntentSenderForResult(pendingIntent!!.intentSender, 128, Intent(), Integer.valueOf(0).toInt(), Integer.valueOf(0).toInt(), Integer.valueOf(0).toInt())
        }catch(e: RemoteException){
            e.printStackTrace()
        }catch(e: IntentSender.SendIntentException){
            e.printStackTrace()
        }
    }


    /**
     * Ignores any request code other than 128 and any result other than RESULT_OK, such as a
     * cancelled purchase.
     */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent){
        if (requestCode == 128) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A missing extra makes !! throw, and a malformed JSON makes parsing throw;
                    // both are caught below and shown as a toast.
                    val jo = JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")!!)
                    if (jo.getString("productId") == SKU_SUBSCRIPTION_MONTHLY) {
                        val token = jo.getString("purchaseToken")
                        mInterface.onPurchaseSuccess(token, SKU_SUBSCRIPTION_MONTHLY)
                    }
                    if (jo.getString("productId") == SKU_SUBSCRIPTION_YEARLY) {
                        val token = jo.getString("purchaseToken")
                        mInterface.onPurchaseSuccess(token, SKU_SUBSCRIPTION_YEARLY)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(mContext, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // Until the service reconnects, purchase calls that use mService!! will throw.
        this.mService = null
    }

    /**
     * Weak references keep the task from holding the screen or listener alive; if any of them has
     * been cleared, the task returns without calling back.
     */
    private class SubscriptionsTask(container: ViewContainer, service: IInAppBillingService, listener: Interface): AsyncTask<Unit, Unit, Unit>(){
        private val containerRef = WeakReference(container)
        private val serviceRef = WeakReference(service)
        private val interfaceRef = WeakReference(listener)

        override fun doInBackground(vararg p0: Unit?){
            try {
                val skuList = ArrayList<String>()
                skuList.add(SKU_SUBSCRIPTION_YEARLY)
                skuList.add(SKU_SUBSCRIPTION_MONTHLY)
                val querySkus = Bundle()
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList)

                val service = serviceRef.get() ?: return
                // Asks for details of both SKUs at once; the package name is null if the container
                // is already gone.
                val skuDetails = service.getSkuDetails(3, containerRef.get()?.containerActivity?.packageName, "subs", querySkus) ?: return

                val responseList = skuDetails.getStringArrayList("DETAILS_LIST") ?: return

                // A SKU missing from DETAILS_LIST keeps its initial value here.
                var yearlyPrice = ""
                var monthlyPrice = ""
                for(response in responseList){
                    val datum = JSONObject(response)
                    val productId = datum.getString("productId")
                    val price = datum.getString("price")
                    if(productId == SKU_SUBSCRIPTION_MONTHLY)
                        monthlyPrice = price
                    if(productId == SKU_SUBSCRIPTION_YEARLY)
                        yearlyPrice = price
                }
                if(containerRef.get() == null || interfaceRef.get() == null)
                    return
                // doInBackground runs on a worker thread, so the listener is called on the
                // activity's UI thread.
                containerRef.get()!!.containerActivity.runOnUiThread { interfaceRef.get()!!.onPriceFound(yearlyPrice, monthlyPrice) }
            }catch(e: RemoteException){
                e.printStackTrace()
            }catch(e: JSONException){
                e.printStackTrace()
            }
        }
    }

    /**
     * Implemented by the host screen to receive purchase state, completed purchases and prices.
     */
    interface Interface{
        fun onPurchaseRetrieved(receipt: String, sku: String, error: String?)
        fun onPurchaseSuccess(receipt: String, sku: String)
        fun onPriceFound(yearlyPrice: String, monthlyPrice: String)
    }
}
