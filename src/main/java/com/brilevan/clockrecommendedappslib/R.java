package com.brilevan.clockrecommendedappslib;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int airclock_icon=0x7f020000;
        public static final int aromaclock_icon=0x7f020001;
        public static final int background=0x7f020002;
        public static final int christmashouse_icon=0x7f020003;
        public static final int clock_dial=0x7f020004;
        public static final int clock_hours=0x7f020005;
        public static final int clock_minutes=0x7f020006;
        public static final int default_rec_icon1=0x7f020007;
        public static final int default_rec_icon2=0x7f020008;
        public static final int default_rec_icon3=0x7f020009;
        public static final int default_rec_icon4=0x7f02000a;
        public static final int fireclock_icon=0x7f02000b;
        public static final int fon=0x7f02000c;
        public static final int icon=0x7f02000d;
    }
    public static final class id {
        public static final int button_add=0x7f070004;
        public static final int clock=0x7f070001;
        public static final int clockwidget=0x7f070000;
        public static final int main_layout=0x7f070003;
        public static final int preview_clock=0x7f070007;
        public static final int preview_layout=0x7f070006;
        public static final int recommended_apps=0x7f070005;
        public static final int text_hint=0x7f070002;
    }
    public static final class layout {
        public static final int aromaclock_xl_layout=0x7f030000;
        public static final int info=0x7f030001;
        public static final int preview=0x7f030002;
    }
    public static final class raw {
        public static final int default_apps=0x7f050000;
        public static final int fake_apps=0x7f050001;
    }
    public static final class string {
        public static final int analytics_id=0x7f060005;
        public static final int app_description=0x7f060006;
        public static final int app_name=0x7f060000;
        public static final int button_add_label=0x7f060002;
        public static final int install_info_text=0x7f060007;
        public static final int preview_activity_name=0x7f060001;
        public static final int recommended_apps_sync_descriptor=0x7f060003;
        public static final int recommended_apps_view_title=0x7f060004;
    }
    public static final class xml {
        public static final int aromaclock_xl_appwidget_info=0x7f040000;
    }
}
