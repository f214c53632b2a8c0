package com.brireto.library;

public class Validation {

    private Validation() {}

    /**
     * A name needs a visible character, at most 255 characters and no control characters.
     */
    public static boolean isValidName(String name) {
        if (name == null || name.trim().isEmpty() || name.length() > 255) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.isISOControl(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
