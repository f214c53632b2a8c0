/*
 * Pushes expenses to the server through the shared base sync manager, then uploads each expense's
 * locally stored receipt images. Before a create or update call is built, the expense and its
 * trips get a missing business, and trips a missing vehicle, from the first stored user's
 * defaults. Each of these changes is written in its own Realm transaction. After the base push
 * returns the server's expense, receipts with a local path are sent as multipart uploads tagged
 * with the new expense id. Receipts whose path ends up empty are then deleted from Realm.
 */
package com.brireto.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.brireto.library.MultipartUtility;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.realm.Expense;
import com.brireto.realm.Receipt;
import com.brireto.realm.Trip;
import com.brireto.realm.User;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class ExpenseSyncManager extends BaseDataSyncManager<Expense> {


    public ExpenseSyncManager(Context context, Realm realm) {
        super(Expense.class, context, realm);
    }

    /**
     * Fills a missing business from the first User's default business. If there is no user or no
     * variables, the NullPointerException is caught and logged, and the expense is left without a
     * business.
     */
    private void checkExpenseBusiness(Expense expense) {
        if (expense.getBusiness_obj() == null) {
            try {
                User user = mRealm.where(User.class).findFirst();
                mRealm.beginTransaction();
                expense.setBusiness_obj(user.getVariables().getDefault_business());
                mRealm.commitTransaction();
            } catch (RealmException | IndexOutOfBoundsException | NullPointerException e) {
                // user.getVariables() runs after beginTransaction, so a null user leaves a
                // transaction open that must be cancelled. A failure in the query itself happens
                // before any transaction exists, hence the check.
                if (mRealm.isInTransaction()) {
                    mRealm.cancelTransaction();
                }
                BriretoCrashLogger.INSTANCE.logException(e);
            }
        }
    }

    /**
     * For each trip, the vehicle is checked before the business. The business check copies the
     * expense's business, so checkExpenseBusiness has to run first for a trip to receive a filled
     * value, as the create and update calls do.
     */
    private void checkTrips(Expense expense) {
        for (Trip trip : expense.getTrips()) {
            checkTripVehicle(trip);
            checkTripBusiness(expense, trip);
        }
    }

    /**
     * Same default-filling pattern as checkExpenseBusiness, but takes the user's default vehicle.
     * On a missing user or variables, the trip keeps a null vehicle.
     */
    private void checkTripVehicle(Trip trip) {
        if (trip.getVehicle_obj() == null) {
            try {
                User user = mRealm.where(User.class).findFirst();
                mRealm.beginTransaction();
                trip.setVehicle_obj(user.getVariables().getDefault_vehicle());
                mRealm.commitTransaction();
            } catch (RealmException | IndexOutOfBoundsException | NullPointerException e) {
                if (mRealm.isInTransaction()) {
                    mRealm.cancelTransaction();
                }
                BriretoCrashLogger.INSTANCE.logException(e);
            }
        }
    }

    /**
     * Copies the expense's business onto a trip that lacks one. If the expense itself still has no
     * business, the trip stays null.
     */
    private void checkTripBusiness(Expense expense, Trip trip) {
        if (trip.getBusiness_obj() == null) {
            mRealm.beginTransaction();
            trip.setBusiness_obj(expense.getBusiness_obj());
            mRealm.commitTransaction();
        }
    }

    @Override
    protected long getId(Expense item) {
        return item.getId();
    }

    @Override
    protected void setId(Expense item, long id) {
        item.setId(id);
    }

    @Override
    protected long getFlags(Expense item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Expense item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Expense item) {
        return Expense.createHashMap(item);
    }

    @Override
    protected Call<Expense> getCreateCall(Expense item, HashMap<String, Object> payload, User user) {
        // Defaults are filled in before createServerMap reads the expense, so the payload carries
        // them. The map's entries overwrite any keys of the same name already in payload.
        checkExpenseBusiness(item);
        checkTrips(item);
        payload.putAll(createServerMap(item));
        return API.getInstance().apiService.createNewExpense(User.tokenString(user), payload);
    }

    @Override
    protected Call<Expense> getUpdateCall(Expense item, HashMap<String, Object> payload, User user) {
        checkExpenseBusiness(item);
        checkTrips(item);
        payload.putAll(createServerMap(item));
        return API.getInstance().apiService.updateExpense(User.tokenString(user), item.getId(), payload);
    }

    @Override
    protected Call<Void> getDeleteCall(Expense item) {
        // The delete signature receives no user, so the token comes from the base class's
        // getUser().
        User user = getUser();
        return API.getInstance().apiService.deleteExpense(User.tokenString(user), item.getId());
    }

    /**
     * The instance returned by the server takes the receipt list of the local instance.
     */
    @Override
    protected void mergeOldAndNewInstance(Expense newItem, Expense oldItem) {
        newItem.setReceipt_objs(oldItem.getReceipt_objs());
    }
    /**
     * Returns the server's expense, or null in three cases: the base push yields nothing, an
     * upload reply is not JSON, or an IOException occurs. The early return for a missing image
     * file also skips the final cleanup of empty-path receipts.
     */
    @Override
    protected Expense pushItem(Expense expense) {
        // Receipts
        // Keep a copy of the receipts before pushing the expense.
        ArrayList<Receipt> receipts = new ArrayList<>(expense.getReceipt_objs());

        // Push the expense
        Expense newExpense = super.pushItem(expense);
        if (newExpense == null) {
            return null;
        }

        // Upload any receipts
        for (Receipt receipt : receipts) {
            // Receipts with no path, an empty path, or a path containing "http" are not uploaded.
            // Empty-path ones are removed by the cleanup after the loop.
            if (receipt.getPath() == null || receipt.getPath().equals("") || receipt.getPath().contains("http")) {
                continue;
            }
            try {
                String charset = "UTF-8";
                HashMap<String, String> header = API.getAuthHeaders(mContext);
                HashMap<String, String> headerMap = new HashMap<>();
                // Only the Authorization entry of the auth headers is forwarded to the multipart
                // request.
                headerMap.put("Authorization", header.get("Authorization"));
                String requestURL = ServerUrl.of("https://app.service.example/rest/web/receipt");
                MultipartUtility multipart = new MultipartUtility(requestURL, charset, headerMap);
                multipart.addFormField("expense", "" + newExpense.getId());
                String path = receipt.getPath();
                if (!path.contains("://")) {
                    path = "file://" + path;
                }

                int index = path.lastIndexOf('/');
                // If the local file is gone, every receipt on the server's expense is deleted from
                // Realm and its list replaced with an empty one. The expense is then returned at
                // once, and any remaining receipts are not uploaded.
                if (path.contains("file://") && !new File(path.replace("file://", "")).exists()) {
                    try {
                        mRealm.beginTransaction();
                        ArrayList<Receipt> receiptArrayList = new ArrayList<>(newExpense.getReceipt_objs());
                        for (Receipt receipt1 : receiptArrayList) {
                            receipt1.deleteFromRealm();
                        }
                        newExpense.setReceipt_objs(new RealmList<Receipt>());
                        mRealm.commitTransaction();
                    } catch (Exception e) {
                        BriretoCrashLogger.INSTANCE.logException(e);
                        e.printStackTrace();
                        mRealm.cancelTransaction();
                    }
                    BriretoCrashLogger.INSTANCE.logException(new Exception("Image file was deleted before upload."));
                    Log.e("ExpenseSyncManager", "Image file was deleted before upload.");
                    return newExpense;
                }

                String receipt_name = path.substring(index + 1);
                // openInputStream throws FileNotFoundException, an IOException, when the URI
                // cannot be opened. The catch below then turns that into a null result.
                multipart.addFilePart("receipt", receipt_name, mContext.getContentResolver().openInputStream(Uri.parse(path)));

                // finish() yields the server's reply as text, which must parse as a JSON object.
                String now = multipart.finish();

                JSONObject receiptObj;
                try {
                    receiptObj = new JSONObject(now);
                } catch (JSONException e) {
                    Log.e("Receipt", "failed to upload receipt");
                    BriretoCrashLogger.INSTANCE.logException(e);
                    // A reply that is not JSON ends the whole push with null, before the
                    // empty-path cleanup runs.
                    return null;
                }
                // optLong gives -1 when "id" is absent or not numeric, so either case counts as a
                // failed upload.
                if (receiptObj.optLong("id", -1) == -1) {
                    // The upload failed; clear the path so this receipt is deleted below
                    mRealm.beginTransaction();
                    receipt.setPath("");
                    mRealm.commitTransaction();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                BriretoCrashLogger.INSTANCE.logException(ex);
                return null;
            }
        }
        // Delete every receipt whose upload failed.
        mRealm.beginTransaction();
        // The query matches every Receipt in Realm with an empty path, not only this expense's
        // receipts.
        mRealm.where(Receipt.class).equalTo("path", "").findAll().deleteAllFromRealm();
        mRealm.commitTransaction();

        return newExpense;
    }
}
