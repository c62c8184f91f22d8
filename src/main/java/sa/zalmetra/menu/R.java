package sa.zalmetra.menu;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_art = 0x7f040007;

    public static int ic_launcher_background = 0x7f040008;

    public static int pair_logo = 0x7f040016;
  }

  public static final class font {
    private font() {}

    public static int cashier_bold = 0x7f050000;

    public static int cashier_medium = 0x7f050001;

    public static int cashier_regular = 0x7f050002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int offer = 0x7f0d0000;

    public static int olda_price = 0x7f0d0001;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0e0000;
  }
}
