/*
 * Keeps expenses in the local Realm in step with the server through the paged base class, which
 * fetches, saves and deletes them and calls the overrides here for ids, flags, request builders
 * and page state. An expense with receipts takes its own save path. The expense record is sent
 * first, and the stored copy is replaced by the server copy. Only then are local receipt files
 * uploaded, each as a multipart request. Each upload that is stored swaps its local Receipt for
 * one built from the server reply, while a failure falls back to saveLocal.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.misc.PageType;
import com.brireto.model.Page;
import com.brireto.realm.Expense;
import com.brireto.realm.Receipt;
import com.brireto.realm.User;
import com.brireto.server.API;
import com.brireto.server.ServerUrl;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExpenseDataManager extends BasePagedDataManager<Expense> {

    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one, so this marker
     * sits just above zero.
     */
    public static final double BAD_FORMAT = Double.MIN_VALUE;

    public ExpenseDataManager(BaseContainedView container) {
        super(Expense.class, container);
    }

    public ExpenseDataManager(Context c, Realm realm) {
        super(Expense.class, c, realm);
    }

    @Override
    protected Page getPage() {
        // Page state lives in shared preferences under the expense key, the same key
        // savePageToPrefs writes, so the two must change together.
        return Page.getPageFromPrefs(mContext, "com.brireto.expense_page", PageType.ANY_PAGE_TYPE_WORKS_HERE);
    }

    @Override
    public int getServerCount() {
        // The long count stored with the page is narrowed to int.
        return (int) getPage().getCount();
    }

    @Override
    protected void savePageToPrefs(Page page) {
        page.savePageToPrefs(mContext, "com.brireto.expense_page");
    }

    @Override
    protected Call<Page<Expense>> getPageCall(long pageNumber) {
        User user = User.getCurrent(mRealm);
        // Each page request carries the current user's token, and pageNumber is passed through as
        // given.
        return API.getInstance().apiService.getExpenses(User.tokenString(user), pageNumber);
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
    protected int getFlags(Expense item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Expense item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<Expense> getCreateCall(Expense item, HashMap<String, Object> serverHashMap, User user) {
        return API.getInstance().apiService.createNewExpense(User.tokenString(user), serverHashMap);
    }

    @Override
    protected Call<Expense> getUpdateCall(Expense item, HashMap<String, Object> serverHashMap, User user) {
        return API.getInstance().apiService.updateExpense(User.tokenString(user), item.getId(), serverHashMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Expense item) {
        return Expense.createHashMap(item);
    }

    @Override
    protected Call<Void> getDeleteCall(Expense item) {
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.deleteExpense(User.tokenString(user), item.getId());
    }

    @Override
    protected String getTypeName() {
        return "Expense";
    }

    @Override
    public RealmResults<Expense> getList() {
        // Newest first: the base list is re-sorted on the date field in descending order.
        return super.getList().sort("date", Sort.DESCENDING);
    }

    /**
     * Uploads each receipt whose path is a local file, for an expense the server already knows,
     * and reports to receiptListener once every enqueued upload has ended. An expense without
     * receipts, or one with a negative id, is reported as a success at once and no request is
     * made.
     */
    public void uploadReceipt(final Expense item, final ActionListener<Expense> receiptListener) {
        if (! isReceiptAttached(item)) {

            System.out.println("EXPENSE NO RECEIPT ATTACHED, SUCCESS");

            //No receipt to process, return object.
            if (receiptListener != null) receiptListener.onSuccess(item);
            return;
        }

        // An id of zero passes this check, unlike save, which treats ids of zero or below as new.
        if (item.getId() < 0) {
            //Expense not uploaded yet so can't upload receipt
            if (receiptListener != null) {
                receiptListener.onSuccess(item);
            }
            return;
        }

        // Uploads still running, and whether the listener has already been told of a failure.
        final int[] pending = {0};
        // Both values are one-element arrays so the anonymous callbacks below can change them.
        // pending goes up before each enqueue and down after each stored reply.
        final boolean[] failed = {false};
        for (Receipt receipt : item.getReceipt_objs()) {
            // A missing or empty path ends the whole loop, so receipts listed after it are not
            // looked at.
            if (receipt.getPath() == null || receipt.getPath().equals("")) {
                //Deleted receipt or receipt user has deleted in edit/create activity
                break;
            }

            // Any path containing http is taken to be a server copy already. Paths with neither
            // http nor file: fall through both checks and are left alone.
            if (receipt.getPath().contains("http")) {
                //Receipt image hasn't changed so nothing to process
                continue;
            }

            String path = receipt.getPath();
            if (path.contains("file:")) {
                //Receipt image has been selected or changed so needs uploading
                System.out.println("EXPENSE NO RECEIPT ATTACHED, SUCCESS, URI CONTAINS FILE");

                File file = new File(path.replace("file://", "").replace("file:/", ""));
                if (!file.exists()) {
                    System.out.println("EXPENSE AHHH!!! FILE NO EXIST");

                    //Receipt file doesn't exist anymore, so drop the receipts
                    try {
                        mRealm.beginTransaction();

                        // The receipts are copied into a plain list first, because deleting a
                        // Realm object also removes it from the RealmList that would otherwise be
                        // walked.
                        ArrayList<Receipt> receipts = new ArrayList<>(item.getReceipt_objs());
                        for (Receipt r : receipts) {
                            r.deleteFromRealm();
                        }
                        // The expense then gets a fresh empty list, so it no longer counts as
                        // having a receipt attached.
                        item.setReceipt_objs(new RealmList<>());

                        mRealm.commitTransaction();
                    } catch (Exception e) {
                        BriretoCrashLogger.INSTANCE.logException(e);
                        e.printStackTrace();
                        if (mRealm.isInTransaction()) mRealm.cancelTransaction();
                    }

                    BriretoCrashLogger.INSTANCE.logException(new Exception("Image file was deleted before upload."));
                    // Setting the flag blocks the success report after the loop and keeps the
                    // upload callbacks from calling saveLocal.
                    failed[0] = true;
                    if (receiptListener == null) return;
                    receiptListener.onError("networkError", R.string.image_file_deleted);
                    continue;
                }

                // The request has two parts: the file under the field name receipt with its own
                // file name, and the expense id sent as plain text.
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("receipt", file.getName(), requestFile);
                Long id = item.getId();
                RequestBody expenseId =
                        RequestBody.create(MediaType.parse("multipart/form-data"), id.toString());
                User user = User.getCurrent(mRealm);
                Call<ResponseBody> call = API.getInstance().apiService.saveReceipt(User.tokenString(user), expenseId, body);

                System.out.println("EXPENSE UPLOAD RECEIPT");
                // The upload is counted before enqueue so the check after the loop sees it as
                // still running.
                pending[0]++;

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            //Receipt upload has worked so save the new receipt
                            //And delete the old one if present

                            try {
                                // The reply must be a JSON object with id, filesize and filetype
                                // fields. Reading the body can throw the IOException handled
                                // below.
                                String responseStr = new String(response.body().bytes());
                                System.out.println("EXPENSE RECEIPT RESPONSE STRING: " + responseStr);
                                JsonObject json = new JsonParser().parse(responseStr).getAsJsonObject();
                                long receiptId = json.get("id").getAsLong();
                                int filesize = json.get("filesize").getAsInt();
                                String filetype = json.get("filetype").getAsString();
                                // The stored path is the server's download address for this
                                // receipt id, built through ServerUrl.of.
                                String path = ServerUrl.of("https://app.expenses.example/rest/web/receipt/" + receiptId + "/download");

                                mRealm.beginTransaction();

                                // The new Receipt takes the server id as its primary key and has
                                // to be created inside the open transaction.
                                Receipt newReceipt = mRealm.createObject(Receipt.class, receiptId);
                                try {
                                    item.getReceipt_objs().remove(receipt);
                                    receipt.deleteFromRealm();
                                } catch (IllegalStateException ise) {
                                    //Old receipt object is no longer valid, nothing to delete
                                }
                                newReceipt.setSize(filesize);
                                newReceipt.setPath(path);
                                newReceipt.setType(filetype);
                                System.out.println("EXPENSE SAVED RECEIPT: " + newReceipt);
                                // The server receipt takes the place of the uploaded local one.
                                item.getReceipt_objs().add(newReceipt);

                                mRealm.commitTransaction();

                                // The last stored reply fires onSuccess, provided no upload and no
                                // missing file has set failed.
                                pending[0]--;
                                if (pending[0] == 0 && !failed[0] && receiptListener != null) receiptListener.onSuccess(item);
                            } catch (IOException e) {
                                // Reading the body failed, so any open transaction is rolled back
                                // and the expense falls back to saveLocal. This happens at most
                                // once per call of uploadReceipt, because failed is set first.
                                if (mRealm.isInTransaction()) mRealm.cancelTransaction();
                                e.printStackTrace();
                                if (!failed[0]) { failed[0] = true; saveLocal(item, receiptListener); }
                            }
                        } else {
                            // A non-2xx reply leaves the receipt local and saves the expense
                            // offline.
                            if (!failed[0]) { failed[0] = true; saveLocal(item, receiptListener); }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        System.out.println("EXPENSE RECEIPT SAVE FAILED SAVE LOCAL");
                        if (!failed[0]) { failed[0] = true; saveLocal(item, receiptListener); }
                    }
                });
            }
        }
        // This is reached with nothing pending when no upload was enqueued, e.g. every receipt
        // already had an http path. Otherwise the callbacks do the reporting.
        if (pending[0] == 0 && !failed[0] && receiptListener != null) receiptListener.onSuccess(item);
    }

    /**
     * True when the receipt list has at least one entry, whatever its paths.
     */
    private boolean isReceiptAttached(Expense item) {
        return item.getReceipt_objs().size() > 0;
    }

    @Override
    public void save(Expense item, final ActionListener<Expense> listener) {
        if (! isReceiptAttached(item)) {
            super.save(item, listener);
            return;
        }

        Call<Expense> call;
        if (item.getId() <= 0) {
            HashMap<String, Object> map = Expense.createHashMap(item);
            call = getCreateCall(item, map, User.getCurrent(mRealm));
        } else {
            HashMap<String, Object> map = Expense.createHashMap(item);
            call = getUpdateCall(item, map, User.getCurrent(mRealm));
        }

        call.enqueue(new Callback<Expense>() {
            @Override
            public void onResponse(Call<Expense> call, Response<Expense> response) {
                if (response.isSuccessful()) {
                    mRealm.beginTransaction();

                    final Expense responseExpense = response.body();
                    // The receipts are read out before the local item may be deleted below. They
                    // are then put back on the server copy, whose own receipt list is cleared
                    // first.
                    final ArrayList<Receipt> receipts = new ArrayList<>(item.getReceipt_objs());
                    if (getId(item) <= 0) {
                        // mergeOldAndNewInstance is empty in this class, so this call changes
                        // neither instance.
                        mergeOldAndNewInstance(responseExpense, item);

                        //Delete offline entity as we now have the server version
                        try {
                            // The local row of a new expense is removed so that only the server
                            // row, under its server id, remains. If deleteFromRealm throws
                            // IllegalArgumentException, the stored row with the same id is looked
                            // up and deleted instead.
                            item.deleteFromRealm();
                        } catch(IllegalArgumentException iae) {
                            //Fall back to deleting the stored entity with the same id
                            Expense en = mRealm.where(Expense.class).equalTo("id", item.getId()).findFirst();
                            if (en != null) {
                                en.deleteFromRealm();
                            }
                        }
                    }

                    // copyToRealmOrUpdate inserts or overwrites by primary key and returns the
                    // managed copy, which is used from here on.
                    Expense expenseObj = mRealm.copyToRealmOrUpdate(responseExpense);

                    expenseObj.getReceipt_objs().clear();
                    expenseObj.getReceipt_objs().addAll(receipts);
                    mRealm.commitTransaction();

                    // Receipts are uploaded only after the commit, against the managed server
                    // copy, which now has a server id.
                    uploadReceipt(expenseObj, listener);
                } else {
                    //Failed to save on server: give the receipt a local id
                    //and keep the expense offline
                    Expense savedItem = setReceiptId(item);
                    saveLocal(savedItem, listener);
                }
            }

            @Override
            public void onFailure(Call<Expense> call, Throwable t) {
                // A network failure keeps the expense offline as it is, without assigning a
                // receipt id.
                saveLocal(item, listener);
            }
        });
    }

    /**
     * Only the first receipt is given an id, and only when its id is zero or below. The same item
     * is returned.
     */
    private Expense setReceiptId(Expense item) {
        if (isReceiptAttached(item)) {
            Receipt r = item.getReceipt_objs().first();
            if (r.getId() <= 0) {
                long id = getNewReceiptId();
                r.setId(id);
            }
        }
        return item;
    }

    /**
     * Local receipt ids count down below zero. Example: stored ids -1 and -3 give a minimum of -3
     * and a result of -4; with no negative ids, the start value 0 gives -1.
     */
    private long getNewReceiptId() {
        long id = 0;
        RealmResults<Receipt> receipts = mRealm.where(Receipt.class).lessThan("id", 0).findAll();
        for (Receipt r : receipts) {
            if (r.getId() < id) id = r.getId();
        }
        return id - 1;
    }

    @Override
    public void delete(Expense item, ActionListener<Void> listener) {
        super.delete(item, listener);
    }

    /**
     * Asks the server to delete a receipt by its id. A 404 reply counts as success, so a receipt
     * already gone on the server is reported as deleted. The local Receipt object is not changed
     * here, and a null listener means no report.
     */
    public void deleteReceipt(long receiptId, final ActionListener<Void> listener)
    {
        User user = User.getCurrent(mRealm);
        Call<Void> call = API.getInstance().apiService.deleteReceipt(User.tokenString(user), receiptId);
        Callback<Void> receiptDeleteCallback = new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (listener == null) return;
                if ((!response.isSuccessful()) && response.code() != 404) {
                    listener.onError("error_deleting_receipt", R.string.error_deleting_receipt);
                } else {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (listener == null) return;
                listener.onError("network_error", R.string.network_required_for_delete);
            }
        };
        call.enqueue(receiptDeleteCallback);
    }

    @Override
    protected void mergeOldAndNewInstance(Expense newItem, Expense oldItem) {}
}
