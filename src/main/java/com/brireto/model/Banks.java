/*
 * A simple bank summary filled by Gson. Keys missing from the JSON leave the defaults of 0, empty
 * text and false, and toString returns the institution name.
 */
package com.brireto.model;

import com.google.gson.annotations.SerializedName;

public class Banks {

    public long id = 0;
    @SerializedName(value="institution_name")
    public String institutionName = "";
    public String status = "";
    public String last_update = "";
    @SerializedName(value="account_nickname")
    public String accountName = "";
    public boolean linked_with_brireto = false;

    @Override
    public String toString() {
        return institutionName;
    }
}
