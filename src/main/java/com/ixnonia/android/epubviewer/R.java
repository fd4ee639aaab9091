package com.ixnonia.android.epubviewer;

public final class R {

    public static final class anim {
        public static final int slide_in_left = 2130771968;
        public static final int slide_in_right = 2130771969;
        public static final int slide_out_left = 2130771970;
        public static final int slide_out_right = 2130771971;
    }

    public static final class attr {
        public static final int handle = 2130903040;
        public static final int primaryContent = 2130903041;
        public static final int secondaryContent = 2130903042;
    }

    public static final class color {
        public static final int app_primary_text_color = 2130968577;
        public static final int background_color = 2130968578;
        public static final int bcv_go_text_background = 2130968579;
        public static final int black = 2130968580;
        public static final int blue_account = 2130968581;
        public static final int blue_background = 2130968582;
        public static final int blue_text_color = 2130968583;
        public static final int book_title = 2130968584;
        public static final int book_title_background = 2130968585;
        public static final int bright_foreground_dark = 2130968586;
        public static final int dark_gray_font = 2130968588;
        public static final int darker_blue = 2130968589;
        public static final int default_back_color = 2130968590;
        public static final int image_border_center = 2130968591;
        public static final int image_border_end = 2130968592;
        public static final int image_border_start = 2130968593;
        public static final int image_button_pressed_color = 2130968594;
        public static final int red = 2130968596;
        public static final int red_account = 2130968597;
        public static final int system_base_background_font_menu = 2130968598;
        public static final int system_base_text_color = 2130968599;
        public static final int system_base_text_color_complement = 2130968600;
        public static final int system_primary_color = 2130968601;
        public static final int system_secondary_color = 2130968602;
        public static final int toolbar_item_pressed_color = 2130968603;
        public static final int translucent_dark = 2130968604;
        public static final int translucenter_dark = 2130968605;
        public static final int transparent = 2130968606;
        public static final int transparent_black_percent_33 = 2130968607;
        public static final int transparent_black_percent_50 = 2130968608;
        public static final int app_primary_color = 2130968576;
        public static final int dark_gray = 2130968587;
        public static final int light_gray_font = 2130968595;
        public static final int white = 2130968609;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
        public static final int bookmark_dialog_height_percent = 2131034114;
        public static final int dialog_height_percent = 2131034115;
        public static final int dialog_width_percent = 2131034116;
        public static final int footnote_dialog_width = 2131034117;
    }

    public static final class drawable {
        public static final int book_progress_bar = 2131099649;
        public static final int button_background_color = 2131099650;
        public static final int dialog_ic_close = 2131099653;
        public static final int dialog_ic_continue = 2131099654;
        public static final int expand = 2131099655;
        public static final int ic_check = 2131099661;
        public static final int ic_contrast_moon = 2131099662;
        public static final int ic_contrast_sun = 2131099663;
        public static final int ic_font_size_large = 2131099664;
        public static final int ic_gesture_double_tap = 2131099665;
        public static final int ic_gesture_long_press = 2131099666;
        public static final int ic_gesture_swipe_left = 2131099667;
        public static final int ic_gesture_swipe_right = 2131099668;
        public static final int ic_launcher = 2131099669;
        public static final int ic_menu_copy = 2131099672;
        public static final int ic_menu_delete = 2131099673;
        public static final int ic_menu_highlight_blue = 2131099675;
        public static final int ic_menu_highlight_green = 2131099676;
        public static final int ic_menu_highlight_orange = 2131099677;
        public static final int ic_menu_highlight_purple = 2131099678;
        public static final int ic_menu_highlight_red = 2131099679;
        public static final int ic_menu_highlight_yellow = 2131099680;
        public static final int ic_menu_sync = 2131099682;
        public static final int ic_search_api_holo_light = 2131099683;
        public static final int ic_toc = 2131099684;
        public static final int menu_button_background_color = 2131099685;
        public static final int slider = 2131099686;
        public static final int slider_vertical = 2131099687;
        public static final int tab_selected = 2131099690;
        public static final int tab_selected_focused = 2131099691;
        public static final int tab_selected_pressed = 2131099692;
        public static final int tab_unselected = 2131099693;
        public static final int tab_unselected_focused = 2131099694;
        public static final int tab_unselected_pressed = 2131099695;
        public static final int toolbar_background_color = 2131099696;
        public static final int up = 2131099697;
        public static final int ic_menu_bookmark = 2131099670;
        public static final int ic_menu_contents = 2131099671;
        public static final int ic_menu_highlight = 2131099674;
        public static final int ic_menu_note = 2131099681;
        public static final int tab_indicator = 2131099688;
    }

    public static final class id {
        public static final int action_settings = 2131165186;
        public static final int annotationTextView1 = 2131165191;
        public static final int annotationTextView2 = 2131165192;
        public static final int annotationTextView3 = 2131165193;
        public static final int bcvGoButton = 2131165200;
        public static final int bcvGridView = 2131165201;
        public static final int bcvProgressBar = 2131165202;
        public static final int bcvTextView = 2131165203;
        public static final int bcvView = 2131165204;
        public static final int bcvViewAnimator = 2131165205;
        public static final int bookProgressBar = 2131165206;
        public static final int bookText = 2131165207;
        public static final int chapterText = 2131165211;
        public static final int close_dialog = 2131165212;
        public static final int contentList = 2131165213;
        public static final int deleteView = 2131165214;
        public static final int dialogText = 2131165215;
        public static final int dialog_dropdown = 2131165216;
        public static final int dialog_webView = 2131165217;
        public static final int double_tap_image = 2131165218;
        public static final int double_tap_text = 2131165219;
        public static final int dual_pane = 2131165222;
        public static final int editText1 = 2131165223;
        public static final int epubFrameLayoutView = 2131165224;
        public static final int epubLinearLayoutView = 2131165225;
        public static final int epubWebView = 2131165226;
        public static final int epubWebViewsFrameLayout = 2131165227;
        public static final int expandImage = 2131165228;
        public static final int forwardLocation = 2131165229;
        public static final int forwardLocationText = 2131165230;
        public static final int fragmentContainer = 2131165231;
        public static final int genericToolbar = 2131165232;
        public static final int genericToolbarBottom = 2131165233;
        public static final int gridViewAnimationContainer = 2131165234;
        public static final int gridViewPrimary = 2131165235;
        public static final int gridViewSecondary = 2131165236;
        public static final int group2 = 2131165237;
        public static final int handle = 2131165238;
        public static final int highlight_menu_blue = 2131165239;
        public static final int highlight_menu_delete = 2131165240;
        public static final int highlight_menu_green = 2131165241;
        public static final int highlight_menu_orange = 2131165242;
        public static final int highlight_menu_purple = 2131165243;
        public static final int highlight_menu_red = 2131165244;
        public static final int highlight_menu_yellow = 2131165245;
        public static final int imageView = 2131165246;
        public static final int imageView1 = 2131165247;
        public static final int itemContainer = 2131165248;
        public static final int itemTitle = 2131165249;
        public static final int listAnimationContainer = 2131165263;
        public static final int loadingFrameLayoutDialogView = 2131165265;
        public static final int loadingView = 2131165267;
        public static final int long_press_help = 2131165271;
        public static final int menuButton = 2131165272;
        public static final int menuItemGoText = 2131165273;
        public static final int menuItemText = 2131165274;
        public static final int navigationSyncImage = 2131165275;
        public static final int nonVideoLayout = 2131165277;
        public static final int one = 2131165279;
        public static final int primaryContainer = 2131165280;
        public static final int progressBar = 2131165287;
        public static final int saveView = 2131165295;
        public static final int searchButton = 2131165296;
        public static final int searchTOC = 2131165297;
        public static final int secondaryContainer = 2131165300;
        public static final int submenu1 = 2131165302;
        public static final int submenu2 = 2131165303;
        public static final int swipe_left_image = 2131165304;
        public static final int swipe_left_text = 2131165305;
        public static final int swipe_right_image = 2131165306;
        public static final int swipe_right_text = 2131165307;
        public static final int tabContent0 = 2131165308;
        public static final int tabContent1 = 2131165309;
        public static final int tabContent2 = 2131165310;
        public static final int tabHost = 2131165311;
        public static final int textView = 2131165312;
        public static final int three = 2131165313;
        public static final int titleTextView = 2131165314;
        public static final int titleView = 2131165315;
        public static final int tocNavigationBackButton = 2131165316;
        public static final int tocViewAnimator = 2131165317;
        public static final int tutorial_hint = 2131165318;
        public static final int tutorial_hint_re_enable = 2131165319;
        public static final int two = 2131165320;
        public static final int upNavigationButton = 2131165321;
        public static final int verseText = 2131165322;
        public static final int videoLayout = 2131165324;
        public static final int webViewProgressBar = 2131165331;
        public static final int workbookAnswer = 2131165333;
        public static final int workbookQuestion = 2131165334;
        public static final int annotationTabHost = 2131165190;
        public static final int annotationTab1 = 2131165187;
        public static final int annotationTab2 = 2131165188;
        public static final int annotationTab3 = 2131165189;
        public static final int annotation_menu_bookmark = 2131165194;
        public static final int annotation_menu_copy = 2131165195;
        public static final int annotation_menu_highlight = 2131165196;
        public static final int annotation_menu_note = 2131165197;
    }

    public static final class integer {
        public static final int one = 2131230720;
        public static final int toc_navigation_animation_time = 2131230722;
        public static final int toolbar_animation_time_in_millis = 2131230723;
    }

    public static final class layout {
        public static final int activity_dual_epub_pane_container = 2131296259;
        public static final int activity_fragment = 2131296260;
        public static final int bcv_book_item = 2131296264;
        public static final int dialog_epubpopup = 2131296268;
        public static final int dialog_workbook = 2131296269;
        public static final int epub_bcv = 2131296270;
        public static final int epub_font_settings_dialog = 2131296271;
        public static final int epub_scripture_dialog = 2131296272;
        public static final int epub_toc = 2131296273;
        public static final int epub_toolbar = 2131296274;
        public static final int epub_toolbar_annotations = 2131296275;
        public static final int epub_toolbar_annotations_bookmarks = 2131296276;
        public static final int epub_toolbar_annotations_highlights = 2131296277;
        public static final int epub_toolbar_annotations_notes = 2131296278;
        public static final int epub_toolbar_bcv = 2131296279;
        public static final int epub_toolbar_bottom = 2131296280;
        public static final int epub_toolbar_toc = 2131296282;
        public static final int epub_web_view = 2131296284;
        public static final int list_item_reference = 2131296287;
        public static final int menu_item = 2131296291;
        public static final int epub_toolbar_dialog = 2131296281;
        public static final int epub_tutorial = 2131296283;
        public static final int fragment_epub_pane = 2131296285;
    }

    public static final class menu {
        public static final int epub_pane_container = 2131361794;
        public static final int list_menu = 2131361796;
        public static final int my = 2131361797;
        public static final int epub_annotation_menu = 2131361792;
        public static final int epub_highlight_color_menu = 2131361793;
    }

    public static final class raw {
        public static final int core = 2131427329;
        public static final int jquery = 2131427332;
        public static final int jscfi = 2131427333;
        public static final int lodash = 2131427334;
        public static final int rangy_core = 2131427336;
        public static final int rangy_cssclassapplier = 2131427337;
    }

    public static final class string {
        public static final int action_settings = 2131492867;
        public static final int app_name = 2131492875;
        public static final int book_directory = 2131492879;
        public static final int click_me = 2131492884;
        public static final int continue_purchase = 2131492887;
        public static final int delete = 2131492890;
        public static final int download_directory = 2131492893;
        public static final int forward_location = 2131492901;
        public static final int go = 2131492904;
        public static final int hello_world = 2131492906;
        public static final int highlight_blue = 2131492907;
        public static final int highlight_green = 2131492908;
        public static final int highlight_orange = 2131492909;
        public static final int highlight_purple = 2131492910;
        public static final int highlight_red = 2131492911;
        public static final int highlight_yellow = 2131492912;
        public static final int search_hint = 2131492949;
        public static final int slider_text = 2131492950;
        public static final int support_url = 2131492962;
        public static final int tutorial_double_tap = 2131492968;
        public static final int tutorial_hint = 2131492969;
        public static final int tutorial_hint_re_enable = 2131492970;
        public static final int tutorial_long_press = 2131492971;
        public static final int tutorial_swipe_left = 2131492974;
        public static final int tutorial_swipe_right = 2131492975;
        public static final int workbook_answer_hint = 2131492983;
        public static final int workbook_delete = 2131492984;
        public static final int workbook_save = 2131492986;
        public static final int workbook_title = 2131492987;
        public static final int workbook_title_hint = 2131492988;
        public static final int empty_string = 2131492895;
        public static final int workbook = 2131492982;
        public static final int annotations_tab = 2131492874;
        public static final int bookmark = 2131492881;
        public static final int note = 2131492934;
        public static final int workbook_index = 2131492985;
        public static final int toc_tab = 2131492967;
        public static final int verse_tab = 2131492980;
        public static final int book_selection = 2131492880;
        public static final int chapter_selection = 2131492882;
        public static final int verse_selection = 2131492979;
        public static final int footnotes = 2131492900;
        public static final int footnote_location = 2131492899;
        public static final int scripture_index = 2131492948;
        public static final int tutorial_state = 2131492973;
        public static final int tutorial_shown_this_opening = 2131492972;
        public static final int continue_reading = 2131492888;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558400;
        public static final int AppTheme = 2131558401;
        public static final int ClickableToolbarItem = 2131558402;
        public static final int ClickableToolbarItem_Button = 2131558403;
        public static final int EpubPaneWebView = 2131558405;
        public static final int EpubPaneWebViewHighlightMenu = 2131558406;
        public static final int GoButton = 2131558407;
        public static final int HighlightButtons = 2131558408;
        public static final int ImageButton = 2131558409;
        public static final int ImageButton_ListBackButton = 2131558410;
        public static final int ImageView = 2131558411;
        public static final int Tutorial = 2131558412;
        public static final int customdialog = 2131558413;
    }

    public static final class styleable {
        public static final int DualPane_handle = 0;
        public static final int DualPane_primaryContent = 1;
        public static final int DualPane_secondaryContent = 2;
        public static final int[] DualPane = {R.attr.handle, R.attr.primaryContent, R.attr.secondaryContent};
    }
}
