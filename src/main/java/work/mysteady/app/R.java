package work.mysteady.app;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int light_system_bars=0x7f050006;
  }
  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f06006c;
    public static int notification_accent=0x7f060079;
    public static int splash_background=0x7f06008a;
    public static int widget_preview_accent=0x7f060093;
    public static int widget_preview_bg=0x7f060094;
    public static int widget_preview_divider=0x7f060095;
    public static int widget_preview_done=0x7f060096;
    public static int widget_preview_fold=0x7f060097;
    public static int widget_preview_muted=0x7f060098;
    public static int widget_preview_on_plate=0x7f060099;
    public static int widget_preview_outline=0x7f06009a;
    public static int widget_preview_plate=0x7f06009b;
    public static int widget_preview_sunday=0x7f06009c;
    public static int widget_preview_surface=0x7f06009d;
    public static int widget_preview_tasks_muted=0x7f06009e;
    public static int widget_preview_text=0x7f06009f;
    public static int window_background=0x7f0600a0;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_entity_errand=0x7f080095;
    public static int ic_entity_event=0x7f080096;
    public static int ic_entity_note=0x7f080097;
    public static int ic_entity_task=0x7f080098;
    public static int ic_stat_notify=0x7f08009c;
    public static int ic_widget_bell=0x7f08009e;
    public static int ic_widget_check=0x7f08009f;
    public static int ic_widget_flag=0x7f0800a0;
    public static int splash_icon=0x7f0800af;
    public static int swatch_dark=0x7f0800b0;
    public static int swatch_light=0x7f0800b1;
    public static int swatch_wallpaper=0x7f0800b2;
    public static int widget_config_button=0x7f0800b6;
    public static int widget_fade_dark=0x7f0800b7;
    public static int widget_fade_light=0x7f0800b8;
    public static int widget_fade_wallpaper=0x7f0800b9;
    public static int widget_note_card=0x7f0800ba;
    public static int widget_note_cut=0x7f0800bb;
    public static int widget_note_fold=0x7f0800bc;
    public static int widget_placeholder_bg=0x7f0800bd;
    public static int widget_preview_badge=0x7f0800be;
    public static int widget_preview_bg=0x7f0800bf;
    public static int widget_preview_card=0x7f0800c0;
    public static int widget_preview_circle=0x7f0800c1;
    public static int widget_preview_errand=0x7f0800c2;
    public static int widget_preview_quick_bg=0x7f0800c3;
    public static int widget_preview_tag=0x7f0800c4;
    public static int widget_ripple_on_dark=0x7f0800c5;
    public static int widget_ripple_on_light=0x7f0800c6;
    public static int widget_task_fill=0x7f0800c7;
    public static int widget_task_ring=0x7f0800c8;
  }
  public static final class id {
    private id() {}

    public static int variant_dark=0x7f090325;
    public static int variant_light=0x7f090326;
    public static int variant_wallpaper=0x7f090327;
    public static int widget_config_done=0x7f09032f;
    public static int widget_variants=0x7f090330;
    public static int widget_wake_stats=0x7f090331;
  }
  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0c001c;
    public static int activity_widget_config=0x7f0c001d;
    public static int widget_placeholder=0x7f0c04b9;
    public static int widget_preview_everything=0x7f0c04ba;
    public static int widget_preview_mixed=0x7f0c04bb;
    public static int widget_preview_month=0x7f0c04bc;
    public static int widget_preview_quick=0x7f0c04bd;
    public static int widget_preview_rail=0x7f0c04be;
    public static int widget_preview_steady=0x7f0c04bf;
    public static int widget_preview_tasks=0x7f0c04c0;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_foreground=0x7f0d0001;
    public static int ic_launcher_monochrome=0x7f0d0002;
    public static int ic_launcher_round=0x7f0d0003;
  }
  public static final class plurals {
    private plurals() {}

    public static int widget_meeting_count=0x7f0e0000;
    public static int widget_mix_errands=0x7f0e0001;
    public static int widget_mix_more=0x7f0e0002;
    public static int widget_mix_notes=0x7f0e0003;
    public static int widget_tasks_carried=0x7f0e0004;
    public static int widget_tasks_count=0x7f0e0005;
    public static int widget_tasks_more=0x7f0e0006;
    public static int widget_tasks_moved=0x7f0e0007;
  }
  public static final class string {
    private string() {}

    public static int app_name=0x7f10001e;
    public static int calendar_attendees_failed=0x7f10001f;
    public static int calendar_details_not_found=0x7f100020;
    public static int calendar_event_not_found=0x7f100021;
    public static int calendar_gone=0x7f100022;
    public static int calendar_instance_unsupported=0x7f100023;
    public static int calendar_no_app=0x7f100024;
    public static int calendar_no_owner=0x7f100025;
    public static int calendar_not_attendee=0x7f100026;
    public static int calendar_not_organizer=0x7f100027;
    public static int calendar_permission=0x7f100028;
    public static int calendar_provider_failed=0x7f100029;
    public static int calendar_readonly=0x7f10002a;
    public static int calendar_reminder_failed=0x7f10002b;
    public static int calendar_write_failed=0x7f10002c;
    public static int calendar_write_permission=0x7f10002d;
    public static int custom_url_scheme=0x7f100048;
    public static int gcm_defaultSenderId=0x7f100052;
    public static int google_api_key=0x7f100059;
    public static int google_app_id=0x7f10005a;
    public static int google_crash_reporting_api_key=0x7f10005b;
    public static int google_storage_bucket=0x7f10005c;
    public static int mixed_widget_count_separator=0x7f10005d;
    public static int package_name=0x7f10005f;
    public static int project_id=0x7f100060;
    public static int update_corrupted=0x7f100063;
    public static int update_download_failed=0x7f100064;
    public static int update_empty_response=0x7f100065;
    public static int update_file_missing=0x7f100066;
    public static int update_foreign_host=0x7f100067;
    public static int update_install_blocked=0x7f100068;
    public static int update_install_failed=0x7f100069;
    public static int update_no_hash=0x7f10006a;
    public static int update_no_restart=0x7f10006b;
    public static int update_no_size=0x7f10006c;
    public static int update_no_store=0x7f10006d;
    public static int update_no_url=0x7f10006e;
    public static int update_no_version=0x7f10006f;
    public static int update_server_status=0x7f100070;
    public static int update_store_build=0x7f100071;
    public static int widget_all_day=0x7f100072;
    public static int widget_all_day_count=0x7f100073;
    public static int widget_all_description=0x7f100074;
    public static int widget_all_name=0x7f100075;
    public static int widget_back_today=0x7f100076;
    public static int widget_calendar_no_permission=0x7f100077;
    public static int widget_calendar_none_selected=0x7f100078;
    public static int widget_calendar_provider_failed=0x7f100079;
    public static int widget_calendar_title=0x7f10007a;
    public static int widget_calendars_title=0x7f10007b;
    public static int widget_config_done=0x7f10007c;
    public static int widget_config_hint=0x7f10007d;
    public static int widget_config_title=0x7f10007e;
    public static int widget_create_for_day=0x7f10007f;
    public static int widget_day_free=0x7f100080;
    public static int widget_day_selected=0x7f100081;
    public static int widget_day_today=0x7f100082;
    public static int widget_day_today_selected=0x7f100083;
    public static int widget_description=0x7f100084;
    public static int widget_event_untitled=0x7f100085;
    public static int widget_loading=0x7f100086;
    public static int widget_mix_description=0x7f100087;
    public static int widget_mix_due_today=0x7f100088;
    public static int widget_mix_due_tomorrow=0x7f100089;
    public static int widget_mix_due_yesterday=0x7f10008a;
    public static int widget_mix_empty=0x7f10008b;
    public static int widget_mix_errand_meta=0x7f10008c;
    public static int widget_mix_name=0x7f10008d;
    public static int widget_no_session=0x7f10008e;
    public static int widget_preview_errand=0x7f10008f;
    public static int widget_preview_errand_assignee=0x7f100090;
    public static int widget_preview_errand_meta=0x7f100091;
    public static int widget_preview_meeting_1=0x7f100092;
    public static int widget_preview_meeting_2=0x7f100093;
    public static int widget_preview_meeting_3=0x7f100094;
    public static int widget_preview_meeting_count=0x7f100095;
    public static int widget_preview_mix_count=0x7f100096;
    public static int widget_preview_month=0x7f100097;
    public static int widget_preview_note=0x7f100098;
    public static int widget_preview_task_1=0x7f100099;
    public static int widget_preview_task_2=0x7f10009a;
    public static int widget_preview_task_3=0x7f10009b;
    public static int widget_preview_tasks_count=0x7f10009c;
    public static int widget_preview_weekday_1=0x7f10009d;
    public static int widget_preview_weekday_2=0x7f10009e;
    public static int widget_preview_weekday_3=0x7f10009f;
    public static int widget_preview_weekday_4=0x7f1000a0;
    public static int widget_preview_weekday_5=0x7f1000a1;
    public static int widget_preview_weekday_6=0x7f1000a2;
    public static int widget_preview_weekday_7=0x7f1000a3;
    public static int widget_quick_description=0x7f1000a4;
    public static int widget_quick_errand=0x7f1000a5;
    public static int widget_quick_errand_for_day=0x7f1000a6;
    public static int widget_quick_event=0x7f1000a7;
    public static int widget_quick_event_for_day=0x7f1000a8;
    public static int widget_quick_name=0x7f1000a9;
    public static int widget_quick_note=0x7f1000aa;
    public static int widget_quick_note_for_day=0x7f1000ab;
    public static int widget_quick_task=0x7f1000ac;
    public static int widget_quick_task_for_day=0x7f1000ad;
    public static int widget_range_midnight=0x7f1000ae;
    public static int widget_signin_chevron=0x7f1000af;
    public static int widget_tasks_changed=0x7f1000b0;
    public static int widget_tasks_description=0x7f1000b1;
    public static int widget_tasks_empty=0x7f1000b2;
    public static int widget_tasks_loading=0x7f1000b3;
    public static int widget_tasks_mark_done=0x7f1000b4;
    public static int widget_tasks_mark_failed=0x7f1000b5;
    public static int widget_tasks_mark_offline=0x7f1000b6;
    public static int widget_tasks_mark_todo=0x7f1000b7;
    public static int widget_tasks_move_failed=0x7f1000b8;
    public static int widget_tasks_move_offline=0x7f1000b9;
    public static int widget_tasks_move_today=0x7f1000ba;
    public static int widget_tasks_name=0x7f1000bb;
    public static int widget_tasks_no_session=0x7f1000bc;
    public static int widget_tasks_tag_overdue=0x7f1000bd;
    public static int widget_tasks_undo=0x7f1000be;
    public static int widget_tasks_undo_failed=0x7f1000bf;
    public static int widget_tasks_undo_late=0x7f1000c0;
    public static int widget_tasks_undo_none=0x7f1000c1;
    public static int widget_tasks_undo_offline=0x7f1000c2;
    public static int widget_tasks_undo_partial=0x7f1000c3;
    public static int widget_tasks_unmark_failed=0x7f1000c4;
    public static int widget_tasks_unmark_offline=0x7f1000c5;
    public static int widget_tomorrow=0x7f1000c6;
    public static int widget_until_date=0x7f1000c7;
    public static int widget_until_midnight=0x7f1000c8;
    public static int widget_until_time=0x7f1000c9;
    public static int widget_variant_dark=0x7f1000ca;
    public static int widget_variant_light=0x7f1000cb;
    public static int widget_variant_wallpaper=0x7f1000cc;
  }
  public static final class style {
    private style() {}

    public static int AppTheme=0x7f110005;
    public static int AppTheme_NoActionBar=0x7f110006;
    public static int AppTheme_NoActionBarLaunch=0x7f110007;
    public static int WidgetVariantRow=0x7f11018e;
  }
  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f130000;
    public static int config=0x7f130001;
    public static int data_extraction_rules=0x7f130002;
    public static int everything_widget_info=0x7f130003;
    public static int file_paths=0x7f130004;
    public static int mixed_widget_info=0x7f130005;
    public static int quick_widget_info=0x7f130006;
    public static int steady_widget_info=0x7f130007;
    public static int tasks_widget_info=0x7f130008;
  }
}
