/*
 * Collects the integer request codes the app uses, one name for each kind of request. They are
 * numbered consecutively from 100 to 142, so no two share a value. Code that gets one of these
 * back can only compare the int to tell which request it answers, so each new constant needs a
 * number not yet taken.
 */
package com.brireto.misc;

public class Request {

    /**
     * Values this small stay inside the lower 16 bits that Android's FragmentActivity accepts for
     * request codes.
     */
    public static final int SELECT_CATEGORY_REQUEST     = 100;
    public static final int SELECT_CONTACT_REQUEST      = 101;
    public static final int COMPLETE_MATCH_REQUEST      = 102;
    public static final int CALENDAR_EVENT_REQUEST      = 103;
    public static final int SELECT_BUSINESS_REQUEST     = 104;
    public static final int SELECT_VEHICLE_REQUEST      = 105;
    /**
     * This is separate from CALENDAR_EVENT_REQUEST, which is 103; the two names are easy to
     * confuse, but they compare unequal.
     */
    public static final int SELECT_CALENDAR_EVENT_REQUEST    = 106;
    public static final int TRANSACTION_SELECT_REQUEST  = 107;
    public static final int PICKFILE_REQUEST_CODE       = 108;
    public static final int START_CAMERA_REQUEST_CODE   = 109;
    public static final int RECEIPT_SELECT_REQUEST      = 110;
    public static final int PLAY_SERVICES_REQUEST_CODE  = 111;
    public static final int RECEIPT_REQUEST_CODE        = 112;
    /**
     * The naming changes style from here on, but the numbering keeps running without a gap.
     */
    public static final int BUSINESS_REQUEST = 113;
    public static final int CATEGORY_REQUEST = 114;
    public static final int REQUEST_CONTACT_SELECT = 115;
    public static final int REQUEST_ADD_BANK = 116;
    public static final int REQUEST_CROP_IMAGE = 117;
    public static final int REQUEST_MAP_HELPER = 118;
    public static final int REQUEST_FILTERS = 119;
    public static final int REQUEST_SAVE_EXPENSE = 120;
    public static final int REQUEST_SAVE_INCOME = 121;
    public static final int REQUEST_TRIP_SELECT = 122;
    public static final int OPTIONS_REQUEST = 123;
    public static final int SELECT_SALES_CATEGORY_REQUEST = 124;
    public static final int COMPLETE_INCOME_TRANSACTION = 125;
    public static final int BREAK_MATCH_OPTIONS = 126;
    public static final int REQUEST_USER_LOGIN = 127;
    public static final int REQUEST_PURCHASE = 128;
    public static final int REQUEST_REFER_TERMS_AND_CONDITIONS = 129;
    public static final int REQUEST_MULTIPLE_BUSINESS_SELECTION = 130;
    public static final int REQUEST_GALLERY = 131;
    public static final int REQUEST_BATTERY_OPTIMIZATION = 132;
    public static final int MATCH_MEETING_REQUEST = 133;
    public static final int REQUEST_DRAW_OVERLAYS = 134;
    public static final int REQUEST_CALENDAR_CONTACTS = 135;
    public static final int REQUEST_ENABLE_LOCATION = 136;
    public static final int REQUEST_ENABLE_BT = 137;
    public static final int REQUEST_LOCATION_PERMISSION = 138;
    public static final int REQUEST_ACTIVITY_RECOGNITION = 139;
    public static final int REQUEST_READ_CONTACTS = 140;
    public static final int REQUEST_OPEN_APP = 141;
    /**
     * This is the highest value in use; the next free code is 143.
     */
    public static final int REQUEST_AUDIO_DICTATION = 142;
}
