package com.talrilio.wallet;

public final class R {
  private R() {
  }

  public static final class xml {
    public static int network_security_config = 2131820544;

    private xml() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }
}
