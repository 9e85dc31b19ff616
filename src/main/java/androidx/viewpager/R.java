package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha=0x7f040029;
    public static int font=0x7f040085;
    public static int fontProviderAuthority=0x7f040087;
    public static int fontProviderCerts=0x7f040088;
    public static int fontProviderFetchStrategy=0x7f04008a;
    public static int fontProviderFetchTimeout=0x7f04008b;
    public static int fontProviderPackage=0x7f04008c;
    public static int fontProviderQuery=0x7f04008d;
    public static int fontStyle=0x7f04008f;
    public static int fontVariationSettings=0x7f040090;
    public static int fontWeight=0x7f040091;
    public static int ttcIndex=0x7f040127;
  }
  public static final class color {
    private color() {}

    public static int notification_action_color_filter=0x7f06007a;
    public static int notification_icon_bg_color=0x7f06007b;
    public static int ripple_material_light=0x7f060085;
    public static int secondary_text_default_material_light=0x7f060087;
  }
  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material=0x7f070051;
    public static int compat_button_inset_vertical_material=0x7f070052;
    public static int compat_button_padding_horizontal_material=0x7f070053;
    public static int compat_button_padding_vertical_material=0x7f070054;
    public static int compat_control_corner_material=0x7f070055;
    public static int compat_notification_large_icon_max_height=0x7f070056;
    public static int compat_notification_large_icon_max_width=0x7f070057;
    public static int notification_action_icon_size=0x7f070065;
    public static int notification_action_text_size=0x7f070066;
    public static int notification_big_circle_margin=0x7f070067;
    public static int notification_content_margin_start=0x7f070068;
    public static int notification_large_icon_height=0x7f070069;
    public static int notification_large_icon_width=0x7f07006a;
    public static int notification_main_column_padding_top=0x7f07006b;
    public static int notification_media_narrow_margin=0x7f07006c;
    public static int notification_right_icon_size=0x7f07006d;
    public static int notification_right_side_padding_top=0x7f07006e;
    public static int notification_small_icon_background_padding=0x7f07006f;
    public static int notification_small_icon_size_as_large=0x7f070070;
    public static int notification_subtext_size=0x7f070071;
    public static int notification_top_pad=0x7f070072;
    public static int notification_top_pad_large_text=0x7f070073;
  }
  public static final class drawable {
    private drawable() {}

    public static int notification_action_background=0x7f0800a2;
    public static int notification_bg=0x7f0800a3;
    public static int notification_bg_low=0x7f0800a4;
    public static int notification_bg_low_normal=0x7f0800a5;
    public static int notification_bg_low_pressed=0x7f0800a6;
    public static int notification_bg_normal=0x7f0800a7;
    public static int notification_bg_normal_pressed=0x7f0800a8;
    public static int notification_icon_background=0x7f0800a9;
    public static int notification_template_icon_bg=0x7f0800ab;
    public static int notification_template_icon_low_bg=0x7f0800ac;
    public static int notification_tile_bg=0x7f0800ad;
    public static int notify_panel_notification_icon_bg=0x7f0800ae;
  }
  public static final class id {
    private id() {}

    public static int action_container=0x7f09002e;
    public static int action_divider=0x7f090030;
    public static int action_image=0x7f090031;
    public static int action_text=0x7f090037;
    public static int actions=0x7f090038;
    public static int async=0x7f090041;
    public static int blocking=0x7f090044;
    public static int chronometer=0x7f0900a9;
    public static int forever=0x7f0900c4;
    public static int icon=0x7f0902c0;
    public static int icon_group=0x7f0902c1;
    public static int info=0x7f0902c5;
    public static int italic=0x7f0902c6;
    public static int line1=0x7f0902c9;
    public static int line3=0x7f0902ca;
    public static int normal=0x7f0902d2;
    public static int notification_background=0x7f0902d3;
    public static int notification_main_column=0x7f0902d4;
    public static int notification_main_column_container=0x7f0902d5;
    public static int right_icon=0x7f0902e1;
    public static int right_side=0x7f0902e2;
    public static int tag_transition_group=0x7f090312;
    public static int tag_unhandled_key_event_manager=0x7f090313;
    public static int tag_unhandled_key_listeners=0x7f090314;
    public static int text=0x7f090316;
    public static int text2=0x7f090317;
    public static int time=0x7f09031b;
    public static int title=0x7f09031c;
  }
  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum=0x7f0a0006;
  }
  public static final class layout {
    private layout() {}

    public static int notification_action=0x7f0c0274;
    public static int notification_action_tombstone=0x7f0c0275;
    public static int notification_template_custom_big=0x7f0c0276;
    public static int notification_template_icon_group=0x7f0c0277;
    public static int notification_template_part_chronometer=0x7f0c0278;
    public static int notification_template_part_time=0x7f0c0279;
  }
  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow=0x7f100062;
  }
  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification=0x7f110116;
    public static int TextAppearance_Compat_Notification_Info=0x7f110117;
    public static int TextAppearance_Compat_Notification_Line2=0x7f110118;
    public static int TextAppearance_Compat_Notification_Time=0x7f110119;
    public static int TextAppearance_Compat_Notification_Title=0x7f11011a;
    public static int Widget_Compat_NotificationActionContainer=0x7f11018a;
    public static int Widget_Compat_NotificationActionText=0x7f11018b;
  }
  public static final class styleable {
    private styleable() {}

    public static int[] ColorStateListItem={
      0x010101a5, 0x0101031f, 0x01010647, 0x7f040029,
      0x7f0400a5
    };
    /**
      <p>This symbol is the offset where the {@link android.R.attr#color}
      attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_android_color=0;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#alpha}
      attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_android_alpha=1;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#lStar}
      attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_android_lStar=2;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#alpha}
      attribute's value can be found in the {@link #ColorStateListItem} array.
      @attr name androidx.viewpager:alpha
    */
    public static int ColorStateListItem_alpha=3;
    /**
      <p>This symbol is the offset where the lStar
      attribute's value can be found in the {@link #ColorStateListItem} array.
      @attr name androidx.viewpager:lStar
    */
    public static int ColorStateListItem_lStar=4;
    public static int[] FontFamily={
      0x7f040087, 0x7f040088, 0x7f040089, 0x7f04008a,
      0x7f04008b, 0x7f04008c, 0x7f04008d, 0x7f04008e
    };
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontProviderAuthority}
      attribute's value can be found in the {@link #FontFamily} array.
      @attr name androidx.viewpager:fontProviderAuthority
    */
    public static int FontFamily_fontProviderAuthority=0;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontProviderCerts}
      attribute's value can be found in the {@link #FontFamily} array.
      @attr name androidx.viewpager:fontProviderCerts
    */
    public static int FontFamily_fontProviderCerts=1;
    /**
      <p>This symbol is the offset where the fontProviderFallbackQuery
      attribute's value can be found in the {@link #FontFamily} array.
      @attr name androidx.viewpager:fontProviderFallbackQuery
    */
    public static int FontFamily_fontProviderFallbackQuery=2;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontProviderFetchStrategy}
      attribute's value can be found in the {@link #FontFamily} array.
      @attr name androidx.viewpager:fontProviderFetchStrategy
    */
    public static int FontFamily_fontProviderFetchStrategy=3;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontProviderFetchTimeout}
      attribute's value can be found in the {@link #FontFamily} array.
      @attr name androidx.viewpager:fontProviderFetchTimeout
    */
    public static int FontFamily_fontProviderFetchTimeout=4;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontProviderPackage}
      attribute's value can be found in the {@link #FontFamily} array.
      @attr name androidx.viewpager:fontProviderPackage
    */
    public static int FontFamily_fontProviderPackage=5;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontProviderQuery}
      attribute's value can be found in the {@link #FontFamily} array.
      @attr name androidx.viewpager:fontProviderQuery
    */
    public static int FontFamily_fontProviderQuery=6;
    /**
      <p>This symbol is the offset where the fontProviderSystemFontFamily
      attribute's value can be found in the {@link #FontFamily} array.
      @attr name androidx.viewpager:fontProviderSystemFontFamily
    */
    public static int FontFamily_fontProviderSystemFontFamily=7;
    public static int[] FontFamilyFont={
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
      0x01010570, 0x7f040085, 0x7f04008f, 0x7f040090,
      0x7f040091, 0x7f040127
    };
    /**
      <p>This symbol is the offset where the {@link android.R.attr#font}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name android:font
    */
    public static int FontFamilyFont_android_font=0;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name android:fontWeight
    */
    public static int FontFamilyFont_android_fontWeight=1;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name android:fontStyle
    */
    public static int FontFamilyFont_android_fontStyle=2;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name android:ttcIndex
    */
    public static int FontFamilyFont_android_ttcIndex=3;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name android:fontVariationSettings
    */
    public static int FontFamilyFont_android_fontVariationSettings=4;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#font}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name androidx.viewpager:font
    */
    public static int FontFamilyFont_font=5;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontStyle}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name androidx.viewpager:fontStyle
    */
    public static int FontFamilyFont_fontStyle=6;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontVariationSettings}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name androidx.viewpager:fontVariationSettings
    */
    public static int FontFamilyFont_fontVariationSettings=7;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#fontWeight}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name androidx.viewpager:fontWeight
    */
    public static int FontFamilyFont_fontWeight=8;
    /**
      <p>This symbol is the offset where the {@link androidx.viewpager.R.attr#ttcIndex}
      attribute's value can be found in the {@link #FontFamilyFont} array.
      @attr name androidx.viewpager:ttcIndex
    */
    public static int FontFamilyFont_ttcIndex=9;
    public static int[] GradientColor={
      0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
      0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
      0x01010510, 0x01010511, 0x01010512, 0x01010513
    };
    /**
      <p>This symbol is the offset where the {@link android.R.attr#centerColor}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:centerColor
    */
    public static int GradientColor_android_centerColor=7;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#centerX}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:centerX
    */
    public static int GradientColor_android_centerX=3;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#centerY}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:centerY
    */
    public static int GradientColor_android_centerY=4;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#endColor}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:endColor
    */
    public static int GradientColor_android_endColor=1;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#endX}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:endX
    */
    public static int GradientColor_android_endX=10;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#endY}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:endY
    */
    public static int GradientColor_android_endY=11;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#gradientRadius}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:gradientRadius
    */
    public static int GradientColor_android_gradientRadius=5;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#startColor}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:startColor
    */
    public static int GradientColor_android_startColor=0;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#startX}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:startX
    */
    public static int GradientColor_android_startX=8;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#startY}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:startY
    */
    public static int GradientColor_android_startY=9;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#tileMode}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:tileMode
    */
    public static int GradientColor_android_tileMode=6;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#type}
      attribute's value can be found in the {@link #GradientColor} array.
      @attr name android:type
    */
    public static int GradientColor_android_type=2;
    public static int[] GradientColorItem={
      0x010101a5, 0x01010514
    };
    /**
      <p>This symbol is the offset where the {@link android.R.attr#color}
      attribute's value can be found in the {@link #GradientColorItem} array.
      @attr name android:color
    */
    public static int GradientColorItem_android_color=0;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#offset}
      attribute's value can be found in the {@link #GradientColorItem} array.
      @attr name android:offset
    */
    public static int GradientColorItem_android_offset=1;
  }
}
