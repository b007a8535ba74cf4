package com.capacitorjs.plugins.splashscreen;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static int capacitor_default_style = 2131952803;
    public static int capacitor_full_screen_style = 2131952804;
    public static int capacitor_immersive_style = 2131952805;
  }
}
