package com.velvovo;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo_header = 0x7f070060;
    public static int rn_edit_text_material = 0x7f070072;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f090004;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f0d0000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001d;
    public static int react_native_dev_server_ip = 0x7f0e0054;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0007;
    public static int CallerEditorTheme = 0x7f0f00a6;

    private style() {}
  }
}
