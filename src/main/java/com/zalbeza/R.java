package com.zalbeza;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int gray_menu=0x7f060000;
    }
    public static final class drawable {
        public static final int blankscreenlock=0x7f020000;
        public static final int custom_back=0x7f020001;
        public static final int custom_button_selector=0x7f020002;
        public static final int die_peel_lower_right_blue=0x7f020003;
        public static final int icon48=0x7f020004;
        public static final int icon72=0x7f020005;
        public static final int icon96=0x7f020006;
        public static final int icon_action=0x7f020007;
        public static final int infobutton=0x7f020008;
        public static final int intel_logo_white=0x7f020009;
        public static final int screenlock=0x7f02000a;
        public static final int screenunlock=0x7f02000b;
        public static final int transparent_notlogo=0x7f02000c;
    }
    public static final class id {
        public static final int Help=0x7f070013;
        public static final int MACcaption=0x7f070008;
        public static final int MACtext=0x7f070009;
        public static final int about=0x7f070012;
        public static final int appname=0x7f070002;
        public static final int button=0x7f07000c;
        public static final int debugbtn=0x7f07000a;
        public static final int debuginfobtn=0x7f07000b;
        public static final int descText=0x7f070004;
        public static final int dieimageView=0x7f070005;
        public static final int locationinfobtn=0x7f07000d;
        public static final int nameText=0x7f070001;
        public static final int permDisabletgl=0x7f07000e;
        public static final int predisableinfobtn=0x7f07000f;
        public static final int terms=0x7f070010;
        public static final int termsdesc=0x7f070011;
        public static final int textView=0x7f070006;
        public static final int textView2=0x7f070007;
        public static final int versionText=0x7f070000;
        public static final int versioncaption=0x7f070003;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int help=0x7f030001;
        public static final int mainscreen=0x7f030002;
        public static final int terms=0x7f030003;
    }
    public static final class menu {
        public static final int main_activity_actions=0x7f090000;
    }
    public static final class raw {
        public static final int bellsmessage=0x7f050000;
        public static final int inside=0x7f050001;
    }
    public static final class string {
        public static final int Description=0x7f080011;
        public static final int MACtext=0x7f080016;
        public static final int action_settings=0x7f080010;
        public static final int app_name=0x7f080000;
        public static final int debueplainlbl=0x7f08000c;
        public static final int debug_log_enabled=0x7f080005;
        public static final int debuglbl=0x7f08000b;
        public static final int default_error_interval_hours=0x7f080004;
        public static final int devadminexplain=0x7f080009;
        public static final int device_admin_disable_requested=0x7f08000a;
        public static final int helptext=0x7f080013;
        public static final int initlocbtn=0x7f08000d;
        public static final int locationinfo=0x7f080014;
        public static final int permanent_Disable_Camera=0x7f080006;
        public static final int permdisableinfo=0x7f080015;
        public static final int permdisabletglcaption=0x7f08000e;
        public static final int permission_desc=0x7f080007;
        public static final int permission_label=0x7f080008;
        public static final int privacylink=0x7f08000f;
        public static final int termstext=0x7f080012;
        public static final int update_client_interval_days=0x7f080001;
        public static final int update_locations_interval_days=0x7f080002;
        public static final int upload_logs_interval_days=0x7f080003;
    }
    public static final class xml {
        public static final int device_admin_config=0x7f040000;
    }
}
