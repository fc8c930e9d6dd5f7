package com.valmerio.empiresatwar;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int splash = 2131165291; public static int splash_icon = 2131165292; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131492864; public static int ic_launcher_background = 2131492865; public static int ic_launcher_foreground = 2131492866; public static int ic_launcher_round = 2131492867; }
    public static final class color { private color() {} public static int eaw_navy = 2131034163; public static int ic_launcher_background = 2131034170; }
    public static final class string { private string() {} public static int app_name = 2131558429; public static int launch_url = 2131558442; public static int asset_statements = 2131558430; }
    public static final class style { private style() {} public static int AppTheme = 2131623941; public static int AppTheme_Fallback = 2131623942; public static int AppTheme_Launch = 2131623943; }
    public static final class xml { private xml() {} public static int file_paths = 2131755008; }
}
