package pub.chirp.trekghostrider;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_ghostrider = 2131099654;

    public static int ic_menu = 2131099655;

    public static int ic_my_location = 2131099656;

    public static int ic_navigation = 2131099657;

    public static int ic_north = 2131099658;
  }

  public static final class style {
    private style() {}

    public static int Theme_Ghostrider = 2131427337;
  }
}
