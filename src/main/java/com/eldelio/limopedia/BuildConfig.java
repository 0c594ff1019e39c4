package com.eldelio.limopedia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.limopedia.supervip";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "supervip";
  public static final int VERSION_CODE = 122;
  public static final String VERSION_NAME = "1.0";
  public static final boolean HAS_PAYMENT = false;
  public static final boolean SHOW_PAYMENT_FOR_LOGGED_IN_USERS = true;
  public static final boolean SHOW_SELECT_CAR = true;
  @Deprecated
  public static final String PACKAGE_NAME = "com.limopedia.supervip";
}
