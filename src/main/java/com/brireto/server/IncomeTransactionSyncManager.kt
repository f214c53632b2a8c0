/*
 * Adapts IncomeTransaction to the generic BaseDataSyncManager by giving it id and flag accessors,
 * a conversion to a server map and the server calls to use. Create and update calls are null, so
 * only deletion reaches the server, through hideTransaction with the user token and the item id.
 */
package com.brireto.server

import android.content.Context
import com.brireto.realm.IncomeTransaction
import com.brireto.realm.User
import io.realm.Realm
import retrofit2.Call
import java.util.HashMap

class IncomeTransactionSyncManager : BaseDataSyncManager<IncomeTransaction> {

    constructor(context: Context, realm: Realm) : super(IncomeTransaction::class.java, context, realm) {}

    override fun createServerMap(item: IncomeTransaction): HashMap<String, Any> {
        return IncomeTransaction.toHashMap(item)
    }

    override fun getId(item: IncomeTransaction): Long {
        return item.id
    }

    override fun setId(item: IncomeTransaction, id: Long) {
        item.id = id
    }

    /**
     * Flags are stored as Int and widened to Long for the base class.
     */
    override fun getFlags(item: IncomeTransaction): Long {
        return item.flags.toLong()
    }

    override fun setFlags(item: IncomeTransaction, flag: Int) {
        item.flags = flag
    }

    override fun getCreateCall(item: IncomeTransaction, map: HashMap<String, Any>, user: User): Call<IncomeTransaction>? {
        return null
    }

    override fun getUpdateCall(item: IncomeTransaction, map: HashMap<String, Any>, user: User): Call<IncomeTransaction>? {
        return null
    }

    override fun getDeleteCall(item: IncomeTransaction): Call<Void> {
        return API.getInstance().apiService.hideTransaction(User.tokenString(user), item.id)
    }

    override fun mergeOldAndNewInstance(newInstance: IncomeTransaction, old: IncomeTransaction) {

    }

    /**
     * Logs a marker line, then leaves the whole push to the base class.
     */
    override fun push(): Boolean {
        System.out.println("INCOME TRANSACTION PUSH IT")
        return super.push()
    }

}
