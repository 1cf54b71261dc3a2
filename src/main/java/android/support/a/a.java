package android.support.a;

/**
 * The int fields are compile-time constants, so Java copies their values into callers when they
 * compile. A changed number reaches a caller only after that caller is recompiled.
 */
public final class a {
    public static final class a_2 {
        public static final int action_container = 2131230745;
        public static final int action_divider = 2131230747;
        public static final int action_image = 2131230749;
        public static final int action_text = 2131230757;
        public static final int actions = 2131230758;
        public static final int async = 2131230764;
        public static final int blocking = 2131230768;
        public static final int chronometer = 2131230778;
        public static final int forever = 2131230814;
        public static final int icon = 2131230837;
        public static final int icon_group = 2131230838;
        public static final int info = 2131230847;
        public static final int italic = 2131230848;
        public static final int line1 = 2131230857;
        public static final int line3 = 2131230858;
        public static final int normal = 2131230870;
        public static final int notification_background = 2131230871;
        public static final int notification_main_column = 2131230872;
        public static final int notification_main_column_container = 2131230873;
        public static final int right_icon = 2131230894;
        public static final int right_side = 2131230895;
        public static final int tag_transition_group = 2131230939;
        public static final int text = 2131230940;
        public static final int text2 = 2131230941;
        public static final int time = 2131230968;
        public static final int title = 2131230969;
    }

    /**
     * Each int[] comes with index constants that share its prefix. An index is a position in that
     * array, e.g. FontFamily_fontProviderQuery = 5 selects the sixth entry.
     */
    public static final class b {
        public static final int[] FontFamily = new int[]{2130903187, 2130903188, 2130903189, 2130903190, 2130903191, 2130903192};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130903185, 2130903193, 2130903194};
        public static final int FontFamilyFont_android_font = 0;
        /**
         * The indices follow array order, not name order: fontStyle is 2 and fontWeight is 1.
         * Reordering either array means renumbering its indices.
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
