package com.solnolor.app;

public final class R {
  private R(){}

  public static final class color {
    public static int ic_launcher_background = 2131034181;
    public static int splash_blue = 2131034212;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165299;
    public static int ic_stat_solnolor = 2131165300;
    public static int launch_background = 2131165301;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131689634;
    public static int NormalTheme = 2131689635;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131820544;
    public static int network_security_config = 2131820548;

    private xml() {}
  }
}
