// Stand-in for the Zopim chat SDK's com.zopim.android.sdk.model.VisitorInfo: who is asking for chat.
package com.zopim.android.sdk.model;

public class VisitorInfo {
    private String name;
    private String email;
    private String phoneNumber;
    private String note;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getNote() {
        return note;
    }

    public static class Builder {
        private final VisitorInfo info = new VisitorInfo();

        public Builder name(String name) {
            info.name = name;
            return this;
        }

        public Builder email(String email) {
            info.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            info.phoneNumber = phoneNumber;
            return this;
        }

        public Builder note(String note) {
            info.note = note;
            return this;
        }

        public VisitorInfo build() {
            return info;
        }
    }
}
