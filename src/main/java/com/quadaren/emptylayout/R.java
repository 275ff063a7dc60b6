package com.quadaren.emptylayout;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296278;
        public static final int activity_vertical_margin = 2131296279;
    }

    public static final class drawable {
        public static final int ic_empty = 2130837549;
        public static final int ic_error = 2130837550;
        public static final int ic_launcher = 2130837551;
        public static final int ic_loading = 2130837552;
    }

    public static final class id {
        public static final int buttonEmpty = 2131034295;
        public static final int buttonError = 2131034296;
        public static final int buttonLoading = 2131034298;
        public static final int imageViewLoading = 2131034297;
        public static final int textViewMessage = 2131034294;
    }

    public static final class layout {
        public static final int view_empty = 2130903103;
        public static final int view_error = 2130903104;
        public static final int view_loading = 2130903105;
    }

    public static final class string {
        public static final int action_settings = 2131427332;
        public static final int app_name = 2131427328;
        public static final int empty_button = 2131427336;
        public static final int empty_message = 2131427333;
        public static final int error_button = 2131427338;
        public static final int error_message = 2131427335;
        public static final int loading_button = 2131427337;
        public static final int loading_message = 2131427334;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361800;
        public static final int AppTheme = 2131361801;
    }
}
