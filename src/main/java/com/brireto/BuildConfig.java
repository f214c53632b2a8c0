package com.brireto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brireto";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_UTILITY = false;
  public static final String TERMS_URL = "https://service.example/terms/";
  public static final String PRIVACY_POLICY_URL = "https://service.example/privacy-policy/";
  public static final String BASE_URL = "https://app.service.example/";
  public static final int VERSION_CODE = 1623182806;
  public static final String VERSION_NAME = "8.0.4";
  public static final boolean DEVELOPMENT_BUILD = false;
  public static final boolean USE_MOCK = false;
  public static final boolean LOGGING = false;
}
