package com.ixnonia.android.common;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0c000b;
        public static final int book_directory = 0x7f0c000f;
        public static final int download_directory = 0x7f0c001d;
    }
    public static final class style {
        public static final int AppTheme = 0x7f0d0001;
    }
}
