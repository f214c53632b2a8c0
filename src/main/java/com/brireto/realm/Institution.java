/*
 * Stores a financial institution in Realm, with its name, home URL, phone number, a creation
 * string and a virtual flag, and exposes flags through HasFlags. The static
 * institutionToJsonObject copies every field into an org.json JSONObject, using the field names as
 * keys.
 */
package com.brireto.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.HashMap;

import org.json.JSONObject;

@RealmClass
public class Institution extends RealmObject implements HasFlags {

    @PrimaryKey
    private long id;
    private int flags;
    private String created;
    private String home_url;
    private String institution_name;
    private String phone_number;
    private boolean virtual;

    /**
     * Builds a map first and wraps it in one JSONObject. Because the constructor sets the strings
     * to "", they appear as empty strings unless a caller has set them to null.
     */
    public static JSONObject institutionToJsonObject(Institution institution) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", institution.getId());
        map.put("flags", institution.getFlags());
        map.put("created", institution.getCreated());
        map.put("home_url", institution.getHome_url());
        map.put("institution_name", institution.getInstitution_name());
        map.put("phone_number", institution.getPhone_number());
        map.put("virtual", institution.isVirtual());
        return new JSONObject(map);
    }

    /**
     * Only the flags, strings and virtual flag get defaults. The primary key id stays 0 until the
     * caller sets it.
     */
    public Institution() {
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setCreated("");
        this.setHome_url("");
        this.setInstitution_name("");
        this.setPhone_number("");
        this.setVirtual(false);
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getCreated() {
        return this.created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getHome_url() {
        return this.home_url;
    }

    public void setHome_url(String home_url) {
        this.home_url = home_url;
    }

    public String getInstitution_name() {
        return this.institution_name;
    }

    public void setInstitution_name(String institution_name) {
        this.institution_name = institution_name;
    }

    public String getPhone_number() {
        return this.phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public boolean isVirtual() {
        return this.virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }
}
