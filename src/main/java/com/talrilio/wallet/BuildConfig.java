package com.talrilio.wallet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrilio.wallet";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 66;
  public static final String VERSION_NAME = "1.0.60";
  public static final String PUBLIC_RPC_URL = "https://www.chain-node.example";
}
