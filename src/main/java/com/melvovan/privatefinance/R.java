package com.melvovan.privatefinance;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static final int ic_launcher = 2131230887;
        public static final int wallpaper = 2131230975;
        public static final int widget_background = 2131230976;
    }

    public static final class id {

        private id() {}

        public static final int widget_expense = 2131296736;
        public static final int widget_income = 2131296737;
        public static final int widget_voice = 2131296738;
    }

    public static final class layout {

        private layout() {}

        public static final int finance_widget = 2131492908;
    }

    public static final class string {

        private string() {}

        public static final int app_name = 2131689502;
        public static final int notification_listener_label = 2131689727;
        public static final int quick_expense = 2131689733;
        public static final int quick_income = 2131689734;
        public static final int quick_voice = 2131689735;
        public static final int widget_expense = 2131689755;
        public static final int widget_income = 2131689756;
        public static final int widget_voice = 2131689757;
    }

    public static final class style {

        private style() {}

        public static final int Theme_PrivateFinance = 2131755642;
    }

    public static final class xml {

        private xml() {}

        public static final int data_extraction_rules = 2131886080;
        public static final int finance_widget_info = 2131886081;
        public static final int network_security_config = 2131886082;
        public static final int shortcuts = 2131886083;
    }

}
