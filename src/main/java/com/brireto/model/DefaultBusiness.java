/*
 * Keeps a plain snapshot of a business's id, flags and name, taken from a Business or from the
 * default business in Variables, and builds a new Business from it with toBusiness. Realm,
 * illegal-state and null-pointer failures while reading are swallowed, leaving id 0, flags
 * Constants.FLAG_DEFAULT and an empty name for any field not yet read.
 */
package com.brireto.model;

import com.brireto.realm.Business;
import com.brireto.realm.Constants;
import com.brireto.realm.Variables;

import io.realm.exceptions.RealmException;

public class DefaultBusiness {
    private long id;
    private int flags = Constants.FLAG_DEFAULT;
    private String name = "";

    public DefaultBusiness(Business tmpBusiness) {
        // Fields are read one at a time, so a failure partway keeps those already copied; id is
        // read first here but last in the Variables constructor.
        try {
            id = tmpBusiness.getId();
            flags = tmpBusiness.getFlags();
            name = tmpBusiness.getName();
        } catch (RealmException | IllegalStateException | NullPointerException ignored) {
        }

    }

    public DefaultBusiness(Variables vars) {
        try {
            flags = vars.getDefault_business().getFlags();
            name = vars.getDefault_business().getName();
            id = vars.getDefault_business().getId();
        } catch (RealmException | IllegalStateException | NullPointerException ignored) {
        }
    }

    public Business toBusiness() {
        Business defBusiness = new Business();
        defBusiness.setId(id);
        defBusiness.setFlags(flags);
        defBusiness.setName(name);
        return defBusiness;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
