package com.weldanex;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int slide_in_from_bottom=0x7f050018;
        public static final int slide_in_from_top=0x7f050019;
        public static final int slide_out_to_bottom=0x7f05001a;
        public static final int slide_out_to_top=0x7f05001b;
    }
    public static final class attr {
        public static final int menuDialogTheme=0x7f01003c;
        public static final int menuItemLayout=0x7f01003d;
        public static final int ptrShowIndicator=0x7f010078;
        public static final int ptrDrawableBottom=0x7f010085;
        public static final int ptrDrawableStart=0x7f01007a;
        public static final int ptrHeaderTextColor=0x7f010075;
        public static final int ptrHeaderBackground=0x7f010074;
        public static final int ptrHeaderTextAppearance=0x7f01007d;
        public static final int ptrRotateDrawableWhilePulling=0x7f010082;
        public static final int ptrOverScroll=0x7f01007c;
        public static final int ptrRefreshableViewBackground=0x7f010073;
        public static final int ptrMode=0x7f010077;
        public static final int ptrDrawable=0x7f010079;
        public static final int ptrSubHeaderTextAppearance=0x7f01007e;
        public static final int ptrAdapterViewBackground=0x7f010083;
        public static final int ptrDrawableEnd=0x7f01007b;
        public static final int ptrAnimationStyle=0x7f01007f;
        public static final int ptrDrawableTop=0x7f010084;
        public static final int ptrHeaderSubTextColor=0x7f010076;
        public static final int ptrScrollingWhileRefreshingEnabled=0x7f010080;
        public static final int ptrListViewExtrasEnabled=0x7f010081;
        public static final int autoHideKeyboard=0x7f010087;
        public static final int scaleable=0x7f010086;
        public static final int reverse=0x7f010097;
    }
    public static final class dimen {
        public static final int indicator_internal_padding=0x7f09007a;
        public static final int indicator_right_padding=0x7f09007b;
        public static final int indicator_corner_radius=0x7f090079;
        public static final int header_footer_left_right_padding=0x7f090074;
        public static final int header_footer_top_bottom_padding=0x7f090075;
    }
    public static final class drawable {
        public static final int default_ptr_rotate=0x7f020146;
        public static final int ptr_center_image0=0x7f020188;
        public static final int ptr_center_image1=0x7f020189;
        public static final int ptr_center_image2=0x7f02018a;
        public static final int ptr_center_image3=0x7f02018b;
        public static final int ptr_center_image4=0x7f02018c;
        public static final int ptr_center_image=0x7f020187;
        public static final int default_ptr_flip=0x7f020145;
        public static final int indicator_bg_top=0x7f020172;
        public static final int indicator_bg_bottom=0x7f020171;
        public static final int progress=0x7f020186;
        public static final int indicator_arrow=0x7f020170;
    }
    public static final class id {
        public static final int both=0x7f0f004c;
        public static final int flip=0x7f0f0053;
        public static final int rotate=0x7f0f0054;
        public static final int disabled=0x7f0f004d;
        public static final int fl_inner=0x7f0f0148;
        public static final int pull_to_refresh_image=0x7f0f0149;
        public static final int pull_to_refresh_frame_ani=0x7f0f014b;
        public static final int pull_to_refresh_progress=0x7f0f014a;
        public static final int pull_to_refresh_text=0x7f0f014c;
        public static final int pull_to_refresh_sub_text=0x7f0f014d;
        public static final int pullFromEnd=0x7f0f0050;
        public static final int pullDownFromTop=0x7f0f004f;
        public static final int pullFromStart=0x7f0f0051;
        public static final int pullUpFromBottom=0x7f0f0052;
        public static final int manualOnly=0x7f0f004e;
        public static final int name=0x7f0f000b;
        public static final int picture=0x7f0f000d;
        public static final int refresh=0x7f0f0011;
        public static final int send=0x7f0f0013;
        public static final int search=0x7f0f0012;
        public static final int share=0x7f0f0014;
        public static final int icon=0x7f0f0008;
        public static final int time=0x7f0f0016;
        public static final int radio=0x7f0f0010;
    }
    public static final class layout {
        public static final int pull_to_refresh_header_horizontal=0x7f04006b;
        public static final int pull_to_refresh_header_vertical=0x7f04006c;
        public static final int list_menu_item_layout=0x7f04004d;
    }
    public static final class string {
        public static final int rename=0x7f0801f2;
        public static final int send=0x7f080209;
        public static final int pull_to_refresh_pull_label=0x7f080289;
        public static final int title=0x7f080243;
        public static final int move=0x7f080199;
        public static final int done=0x7f080099;
        public static final int alert=0x7f08004d;
        public static final int refresh=0x7f0801ed;
        public static final int name=0x7f0801a5;
        public static final int icon=0x7f0800ef;
        public static final int delete=0x7f080094;
        public static final int error=0x7f0800b4;
        public static final int pull_to_refresh_refreshing_label=0x7f08028a;
        public static final int content=0x7f080073;
        public static final int write=0x7f080251;
        public static final int close=0x7f080062;
        public static final int pull_to_refresh_release_label=0x7f08028b;
    }
    public static final class style {
        public static final int fill_horizontal=0x7f0a0155;
        public static final int fill_parent=0x7f0a0156;
        public static final int fill_vertical=0x7f0a0157;
        public static final int wrap_content=0x7f0a0166;
        public static final int match_parent=0x7f0a0159;
    }
    public static final class styleable {
        public static final int[] ContextMenu = {
            0x7f01003c, 0x7f01003d
        };
        public static final int[] PullToRefresh = {
            0x7f010073, 0x7f010074, 0x7f010075, 0x7f010076,
            0x7f010077, 0x7f010078, 0x7f010079, 0x7f01007a,
            0x7f01007b, 0x7f01007c, 0x7f01007d, 0x7f01007e,
            0x7f01007f, 0x7f010080, 0x7f010081, 0x7f010082,
            0x7f010083, 0x7f010084, 0x7f010085
        };
        public static final int[] ScaleableEdit = {
            0x7f010087
        };
        public static final int[] Scaleable = {
            0x7f010086
        };
        public static final int[] Slider = {
            0x7f010097
        };
        public static final int ContextMenu_menuDialogTheme = 0;
        public static final int ContextMenu_menuItemLayout = 1;
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrOverScroll = 9;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        public static final int ScaleableEdit_autoHideKeyboard = 0;
        public static final int Scaleable_scaleable = 0;
        public static final int Slider_reverse = 0;
    };
}
