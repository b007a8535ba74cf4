/*
 * Holds one public static int for each named drawable, so code can refer to a drawable resource by
 * field name instead of by a raw number, resolving it through Android resources at run time. Every
 * value in the table shares the leading hex digits 0x7f08 and rises strictly with field order, so
 * no two fields hold the same number. The class has no methods and no logic. The fields are its
 * only state, and there is no call order to respect.
 */
package com.google.android.material;

/**
 * Final, with only a private constructor, so the class acts purely as a namespace for its static
 * fields: it cannot be subclassed, and it cannot be instantiated from outside.
 */
public final class R$drawable {
  /**
   * This is the lowest value in the table. None of the fields are final, so Java does not treat
   * them as constant expressions. Readers fetch the current value at run time rather than having
   * it inlined, and the fields cannot be used as switch case labels; comparisons against them need
   * if-else chains instead.
   */
  public static int abc_ab_share_pack_mtrl_alpha = 0x7f08002c;
  public static int abc_action_bar_item_background_material = 0x7f08002d;
  public static int abc_btn_borderless_material = 0x7f08002e;
  public static int abc_btn_check_material = 0x7f08002f;
  /**
   * Its value is exactly one above abc_btn_check_material (0x7f08002f, then 0x7f080030). That
   * adjacency comes only from listing order and is not a rule that code may rely on to step from
   * one drawable to the next.
   */
  public static int abc_btn_check_material_anim = 0x7f080030;
  public static int abc_btn_check_to_on_mtrl_000 = 0x7f080031;
  public static int abc_btn_check_to_on_mtrl_015 = 0x7f080032;
  public static int abc_btn_colored_material = 0x7f080033;
  public static int abc_btn_default_mtrl_shape = 0x7f080034;
  public static int abc_btn_radio_material = 0x7f080035;
  public static int abc_btn_radio_material_anim = 0x7f080036;
  public static int abc_btn_radio_to_on_mtrl_000 = 0x7f080037;
  public static int abc_btn_radio_to_on_mtrl_015 = 0x7f080038;
  public static int abc_btn_switch_to_on_mtrl_00001 = 0x7f080039;
  public static int abc_btn_switch_to_on_mtrl_00012 = 0x7f08003a;
  public static int abc_cab_background_internal_bg = 0x7f08003b;
  public static int abc_cab_background_top_material = 0x7f08003c;
  public static int abc_cab_background_top_mtrl_alpha = 0x7f08003d;
  public static int abc_control_background_material = 0x7f08003e;
  public static int abc_dialog_material_background = 0x7f08003f;
  public static int abc_edit_text_material = 0x7f080040;
  public static int abc_ic_ab_back_material = 0x7f080041;
  public static int abc_ic_arrow_drop_right_black_24dp = 0x7f080042;
  public static int abc_ic_clear_material = 0x7f080043;
  public static int abc_ic_commit_search_api_mtrl_alpha = 0x7f080044;
  public static int abc_ic_go_search_api_material = 0x7f080045;
  public static int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080046;
  public static int abc_ic_menu_cut_mtrl_alpha = 0x7f080047;
  public static int abc_ic_menu_overflow_material = 0x7f080048;
  public static int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080049;
  public static int abc_ic_menu_selectall_mtrl_alpha = 0x7f08004a;
  public static int abc_ic_menu_share_mtrl_alpha = 0x7f08004b;
  public static int abc_ic_search_api_material = 0x7f08004c;
  public static int abc_ic_voice_search_api_material = 0x7f08004d;
  public static int abc_item_background_holo_dark = 0x7f08004e;
  public static int abc_item_background_holo_light = 0x7f08004f;
  public static int abc_list_divider_material = 0x7f080050;
  public static int abc_list_divider_mtrl_alpha = 0x7f080051;
  public static int abc_list_focused_holo = 0x7f080052;
  public static int abc_list_longpressed_holo = 0x7f080053;
  public static int abc_list_pressed_holo_dark = 0x7f080054;
  public static int abc_list_pressed_holo_light = 0x7f080055;
  public static int abc_list_selector_background_transition_holo_dark = 0x7f080056;
  public static int abc_list_selector_background_transition_holo_light = 0x7f080057;
  public static int abc_list_selector_disabled_holo_dark = 0x7f080058;
  public static int abc_list_selector_disabled_holo_light = 0x7f080059;
  public static int abc_list_selector_holo_dark = 0x7f08005a;
  public static int abc_list_selector_holo_light = 0x7f08005b;
  public static int abc_menu_hardkey_panel_mtrl_mult = 0x7f08005c;
  public static int abc_popup_background_mtrl_mult = 0x7f08005d;
  public static int abc_ratingbar_indicator_material = 0x7f08005e;
  public static int abc_ratingbar_material = 0x7f08005f;
  public static int abc_ratingbar_small_material = 0x7f080060;
  public static int abc_scrubber_control_off_mtrl_alpha = 0x7f080061;
  public static int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080062;
  public static int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080063;
  public static int abc_scrubber_primary_mtrl_alpha = 0x7f080064;
  public static int abc_scrubber_track_mtrl_alpha = 0x7f080065;
  public static int abc_seekbar_thumb_material = 0x7f080066;
  public static int abc_seekbar_tick_mark_material = 0x7f080067;
  public static int abc_seekbar_track_material = 0x7f080068;
  public static int abc_spinner_mtrl_am_alpha = 0x7f080069;
  public static int abc_spinner_textfield_background_material = 0x7f08006a;
  public static int abc_star_black_48dp = 0x7f08006b;
  public static int abc_star_half_black_48dp = 0x7f08006c;
  public static int abc_switch_thumb_material = 0x7f08006d;
  public static int abc_switch_track_mtrl_alpha = 0x7f08006e;
  public static int abc_tab_indicator_material = 0x7f08006f;
  public static int abc_tab_indicator_mtrl_alpha = 0x7f080070;
  public static int abc_text_cursor_material = 0x7f080071;
  public static int abc_text_select_handle_left_mtrl = 0x7f080072;
  public static int abc_text_select_handle_middle_mtrl = 0x7f080073;
  public static int abc_text_select_handle_right_mtrl = 0x7f080074;
  public static int abc_textfield_activated_mtrl_alpha = 0x7f080075;
  public static int abc_textfield_default_mtrl_alpha = 0x7f080076;
  public static int abc_textfield_search_activated_mtrl_alpha = 0x7f080077;
  public static int abc_textfield_search_default_mtrl_alpha = 0x7f080078;
  public static int abc_textfield_search_material = 0x7f080079;
  public static int abc_vector_test = 0x7f08007a;
  public static int avd_hide_password = 0x7f08007b;
  public static int avd_show_password = 0x7f08007c;
  /**
   * The value jumps from 0x7f08007c on the line above to 0x7f08008c, a gap of 16. Identifiers must
   * never be derived by adding an offset to a neighbour: 0x7f08007c + 1 gives 0x7f08007d, which no
   * field here holds.
   */
  public static int btn_checkbox_checked_mtrl = 0x7f08008c;
  public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08008d;
  public static int btn_checkbox_unchecked_mtrl = 0x7f08008e;
  public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08008f;
  public static int btn_radio_off_mtrl = 0x7f080090;
  public static int btn_radio_off_to_on_mtrl_animation = 0x7f080091;
  public static int btn_radio_on_mtrl = 0x7f080092;
  public static int btn_radio_on_to_off_mtrl_animation = 0x7f080093;
  /**
   * The design_ fields run consecutively from 0x7f080096 to 0x7f08009a, five values with no gaps.
   * Code that selects among them must still name each field directly.
   */
  public static int design_fab_background = 0x7f080096;
  public static int design_ic_visibility = 0x7f080097;
  public static int design_ic_visibility_off = 0x7f080098;
  public static int design_password_eye = 0x7f080099;
  public static int design_snackbar_background = 0x7f08009a;
  /**
   * Another jump, from 0x7f08009a to 0x7f0800eb, a distance of 81 (0xeb - 0x9a = 235 - 154). This
   * shows again that the numeric neighbourhood of a value says nothing about which field, if any,
   * owns a nearby number.
   */
  public static int ic_arrow_back_black_24 = 0x7f0800eb;
  public static int ic_clear_black_24 = 0x7f0800f3;
  public static int ic_clock_black_24dp = 0x7f0800f4;
  public static int ic_keyboard_black_24dp = 0x7f0800f5;
  /**
   * The ic_m3_chip_ and ic_mtrl_chip_ families hold distinct values. Swapping one field for a
   * similarly named one changes which drawable is resolved, even though the numbers differ by only
   * a few units.
   */
  public static int ic_m3_chip_check = 0x7f0800f9;
  public static int ic_m3_chip_checked_circle = 0x7f0800fa;
  public static int ic_m3_chip_close = 0x7f0800fb;
  public static int ic_mtrl_checked_circle = 0x7f0800fc;
  public static int ic_mtrl_chip_checked_black = 0x7f0800fd;
  public static int ic_mtrl_chip_checked_circle = 0x7f0800fe;
  public static int ic_mtrl_chip_close_circle = 0x7f0800ff;
  public static int ic_search_black_24 = 0x7f080101;
  /**
   * m3_avd_hide_password and m3_avd_show_password are separate identifiers from avd_hide_password
   * and avd_show_password above (0x7f08007b and 0x7f08007c). Code that toggles between them must
   * keep each pair consistent.
   */
  public static int m3_avd_hide_password = 0x7f080103;
  public static int m3_avd_show_password = 0x7f080104;
  public static int m3_bottom_sheet_drag_handle = 0x7f080105;
  public static int m3_password_eye = 0x7f080106;
  public static int m3_popupmenu_background_overlay = 0x7f080107;
  public static int m3_radiobutton_ripple = 0x7f080108;
  public static int m3_selection_control_ripple = 0x7f080109;
  public static int m3_tabs_background = 0x7f08010a;
  public static int m3_tabs_line_indicator = 0x7f08010b;
  public static int m3_tabs_rounded_line_indicator = 0x7f08010c;
  public static int m3_tabs_transparent_background = 0x7f08010d;
  public static int material_cursor_drawable = 0x7f08010e;
  public static int material_ic_calendar_black_24dp = 0x7f08010f;
  public static int material_ic_clear_black_24dp = 0x7f080110;
  public static int material_ic_edit_black_24dp = 0x7f080111;
  public static int material_ic_keyboard_arrow_left_black_24dp = 0x7f080112;
  public static int material_ic_keyboard_arrow_next_black_24dp = 0x7f080113;
  public static int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080114;
  public static int material_ic_keyboard_arrow_right_black_24dp = 0x7f080115;
  public static int material_ic_menu_arrow_down_black_24dp = 0x7f080116;
  public static int material_ic_menu_arrow_up_black_24dp = 0x7f080117;
  public static int mtrl_bottomsheet_drag_handle = 0x7f080118;
  /**
   * Ten checkbox fields occupy 0x7f080119 through 0x7f080122 with no gaps. The values carry no
   * encoding of the states in the names, so code that picks a transition must name the exact field
   * rather than compute it from mtrl_checkbox_button.
   */
  public static int mtrl_checkbox_button = 0x7f080119;
  public static int mtrl_checkbox_button_checked_unchecked = 0x7f08011a;
  public static int mtrl_checkbox_button_icon = 0x7f08011b;
  public static int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f08011c;
  public static int mtrl_checkbox_button_icon_checked_unchecked = 0x7f08011d;
  public static int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f08011e;
  public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f08011f;
  public static int mtrl_checkbox_button_icon_unchecked_checked = 0x7f080120;
  public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f080121;
  public static int mtrl_checkbox_button_unchecked_checked = 0x7f080122;
  public static int mtrl_dialog_background = 0x7f080123;
  public static int mtrl_dropdown_arrow = 0x7f080124;
  public static int mtrl_ic_arrow_drop_down = 0x7f080125;
  public static int mtrl_ic_arrow_drop_up = 0x7f080126;
  public static int mtrl_ic_cancel = 0x7f080127;
  public static int mtrl_ic_check_mark = 0x7f080128;
  public static int mtrl_ic_checkbox_checked = 0x7f080129;
  public static int mtrl_ic_checkbox_unchecked = 0x7f08012a;
  public static int mtrl_ic_error = 0x7f08012b;
  public static int mtrl_ic_indeterminate = 0x7f08012c;
  public static int mtrl_navigation_bar_item_background = 0x7f08012d;
  public static int mtrl_popupmenu_background = 0x7f08012e;
  public static int mtrl_popupmenu_background_overlay = 0x7f08012f;
  /**
   * Ten switch-thumb fields fill 0x7f080130 through 0x7f080139 in name order. For example,
   * mtrl_switch_thumb_checked at 0x7f080131 is one above mtrl_switch_thumb only because of how the
   * names sort.
   */
  public static int mtrl_switch_thumb = 0x7f080130;
  public static int mtrl_switch_thumb_checked = 0x7f080131;
  public static int mtrl_switch_thumb_checked_pressed = 0x7f080132;
  public static int mtrl_switch_thumb_checked_unchecked = 0x7f080133;
  public static int mtrl_switch_thumb_pressed = 0x7f080134;
  public static int mtrl_switch_thumb_pressed_checked = 0x7f080135;
  public static int mtrl_switch_thumb_pressed_unchecked = 0x7f080136;
  public static int mtrl_switch_thumb_unchecked = 0x7f080137;
  public static int mtrl_switch_thumb_unchecked_checked = 0x7f080138;
  public static int mtrl_switch_thumb_unchecked_pressed = 0x7f080139;
  /**
   * mtrl_switch_track and mtrl_switch_track_decoration follow the thumbs directly at 0x7f08013a
   * and 0x7f08013b. They are separate identifiers, and each must be resolved on its own.
   */
  public static int mtrl_switch_track = 0x7f08013a;
  public static int mtrl_switch_track_decoration = 0x7f08013b;
  public static int mtrl_tabs_default_indicator = 0x7f08013c;
  public static int navigation_empty_icon = 0x7f08013d;
  /**
   * The notification_ fields start at 0x7f08013e and continue without a break up to
   * notification_icon_background at 0x7f080145.
   */
  public static int notification_action_background = 0x7f08013e;
  public static int notification_bg = 0x7f08013f;
  public static int notification_bg_low = 0x7f080140;
  public static int notification_bg_low_normal = 0x7f080141;
  public static int notification_bg_low_pressed = 0x7f080142;
  public static int notification_bg_normal = 0x7f080143;
  public static int notification_bg_normal_pressed = 0x7f080144;
  public static int notification_icon_background = 0x7f080145;
  /**
   * The value skips from 0x7f080145 to 0x7f080147, so 0x7f080146 belongs to no field in this
   * table. A lookup from number back to field name must treat such values as absent rather than
   * assume a neighbour.
   */
  public static int notification_template_icon_bg = 0x7f080147;
  public static int notification_template_icon_low_bg = 0x7f080148;
  public static int notification_tile_bg = 0x7f080149;
  public static int notify_panel_notification_icon_bg = 0x7f08014a;
  /**
   * The value skips one again, from 0x7f08014a to 0x7f08014c.
   */
  public static int test_level_drawable = 0x7f08014c;
  /**
   * The value jumps from 0x7f08014c to 0x7f080150. This field and tooltip_frame_light hold the two
   * highest values in the table, 0x7f080150 and 0x7f080151.
   */
  public static int tooltip_frame_dark = 0x7f080150;
  public static int tooltip_frame_light = 0x7f080151;

  /**
   * Private and empty, so no instance of this class can be created from outside it, and every
   * field is reached statically through the class name.
   */
  private R$drawable() {}
}
