package net.renretix.lib;

public final class R {
    public static final class drawable {
        public static final int ilib_ic_refresh_gray = 0x7f020047;
        public static final int ilib_sel_bg_trans_gray = 2130837576;
    }
    public static final class id {
        public static final int ibt = 0x7f08004f;

        public static final int loader = 0x7f080032;
        public static final int loader_inverse = 0x7f08004e;
        public static final int rlc_loader = 0x7f08004d;
        public static final int tv_main_tip = 0x7f080050;
        public static final int tv_sub_tip = 0x7f080051;
    }
    public static final class layout {
        public static final int ilib_item_info_view = 2130903049;
    }
    public static final class string {
        public static final int ilib_tip_loading = 0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;

        public static final int AppTheme = 0x7f070001;

    }
}
