package com.cytalix.radio;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_car_fav = 2131165301;
    public static int ic_car_next = 2131165302;
    public static int ic_launcher_foreground = 2131165303;
    public static int splash = 2131165395;
    public static int splash_icon = 2131165396;
    public static int splash_logo = 2131165397;
    public static int ic_notif = 2131165304;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_background = 2131492865;
    public static int ic_launcher_foreground = 2131492866;
    public static int ic_launcher_round = 2131492867;

    private mipmap() {}
  }

  public static final class raw {
    public static int silence = 2131558400;

    private raw() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131623970;
    public static int title_activity_main = 2131624034;
    public static int package_name = 2131624031;
    public static int custom_url_scheme = 2131623996;
    public static int alias_my_radio = 2131623964;
    public static int alias_radio = 2131623966;
    public static int alias_studio = 2131623967;
    public static int alias_pulse = 2131623965;
    public static int alias_wave = 2131623968;
    public static int alias_fm = 2131623963;

    private string() {}
  }

  public static final class color {
    public static int colorPrimary = 2131034156;
    public static int colorPrimaryDark = 2131034157;
    public static int colorAccent = 2131034155;
    public static int imp_bg = 2131034179;

    private color() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int AppTheme_Web = 2131689480;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131820545;
    public static int file_paths = 2131820546;
    public static int network_security_config = 2131820547;
    public static int automotive_app_desc = 2131820544;

    private xml() {}
  }
}
