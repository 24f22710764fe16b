package app.torvano.messenger;

public final class R {
  public static final class string {
    public static final int app_name = 2130968576;
  }
  public static final class style {
    public static final int Torvano = 2131034112;
  }
  public static final class drawable {
    public static final int ic_notify = 2130837504;
  }
  public static final class mipmap {
    public static final int ic_launcher = 2130903040;
    public static final int ic_launcher_fg = 2130903041;
  }
  public static final class color {
    public static final int icon_bg = 2130771968;
    public static final int window = 2130771969;
  }
}
