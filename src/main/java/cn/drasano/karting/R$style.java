package cn.drasano.karting;

/**
 * Style resource IDs. Android writes dots in style names as underscores, so Type_BodyCn_Dim here
 * refers to a style declared with dots. IDs rise with name order.
 */
public final class R$style {
    private R$style() {}

    public static int AppTheme = 2131951627;
    public static int AppTheme_NoActionBar = 2131951628;
    public static int Theme_RaceLog_Splash = 2131952290;
    public static int Type_BodyCn = 2131952408;
    public static int Type_BodyCn_Dim = 2131952409;
    public static int Type_BodyCn_Md = 2131952410;
    public static int Type_CapsLabel = 2131952411;
    public static int Type_CapsLabel_Dim = 2131952412;
    public static int Type_DataMono = 2131952413;
    public static int Type_DataMono_Cyan = 2131952414;
    public static int Type_DataMono_Green = 2131952415;
    public static int Type_DataMono_Sm = 2131952416;
    public static int Type_HDisplay = 2131952417;
    public static int Type_HSection = 2131952418;
    public static int Type_HTitle = 2131952419;
    public static int Type_HeroNum = 2131952420;
    public static int Type_HeroNumSm = 2131952421;
    public static int Type_Micro = 2131952422;
    public static int Type_Outdoor_Body = 2131952423;
    public static int Type_Outdoor_Hero = 2131952424;
    public static int Type_Tag = 2131952425;
}
