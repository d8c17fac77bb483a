package com.quatedex.quanovo;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int icon = 2131165371;
    public static int push = 2131165395;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int quanovo_icon_aurora = 2131558413;
    public static int quanovo_icon_classic = 2131558414;
    public static int quanovo_icon_daylight = 2131558415;
    public static int quanovo_icon_neon = 2131558416;
    public static int quanovo_icon_noir_gold = 2131558417;
    public static int quanovo_icon_sunset = 2131558418;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int DCloudActivityTheme = 2131755172;
    public static int DCloudTranslucentTheme = 2131755175;
  }
}
