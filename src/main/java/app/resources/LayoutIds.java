/*
 * Maps layout names to fixed int identifiers as public static final constants, with no behaviour
 * or shared mutable state. Values rise strictly from the first field to the last, in the same
 * order as the alphabetical names, so each identifier is distinct here. As with any constant
 * expression, javac copies these values into the classes that read them.
 */
package app.resources;

/**
 * Declared final and holds only static constants, so no instance is needed to read a value.
 */
public final class LayoutIds {

    /**
     * Starts a run of 28 consecutive identifiers, 2131558400 to 2131558427 (abc_tooltip), with no
     * holes.
     */
    public final static int abc_action_bar_title_item = 2131558400;

    public final static int abc_action_bar_up_container = 2131558401;

    public final static int abc_action_menu_item_layout = 2131558402;

    public final static int abc_action_menu_layout = 2131558403;

    public final static int abc_action_mode_bar = 2131558404;

    public final static int abc_action_mode_close_item_material = 2131558405;

    public final static int abc_activity_chooser_view = 2131558406;

    public final static int abc_activity_chooser_view_list_item = 2131558407;

    public final static int abc_alert_dialog_button_bar_material = 2131558408;

    public final static int abc_alert_dialog_material = 2131558409;

    public final static int abc_alert_dialog_title_material = 2131558410;

    public final static int abc_cascading_menu_item_layout = 2131558411;

    public final static int abc_dialog_title_material = 2131558412;

    public final static int abc_expanded_menu_layout = 2131558413;

    public final static int abc_list_menu_item_checkbox = 2131558414;

    public final static int abc_list_menu_item_icon = 2131558415;

    public final static int abc_list_menu_item_layout = 2131558416;

    public final static int abc_list_menu_item_radio = 2131558417;

    public final static int abc_popup_menu_header_item_layout = 2131558418;

    public final static int abc_popup_menu_item_layout = 2131558419;

    public final static int abc_screen_content_include = 2131558420;

    public final static int abc_screen_simple = 2131558421;

    public final static int abc_screen_simple_overlay_action_mode = 2131558422;

    public final static int abc_screen_toolbar = 2131558423;

    public final static int abc_search_dropdown_item_icons_2line = 2131558424;

    public final static int abc_search_view = 2131558425;

    public final static int abc_select_dialog_material = 2131558426;

    public final static int abc_tooltip = 2131558427;

    /**
     * Jumps by 158 from abc_tooltip. The numbers in between have no field in this class.
     */
    public final static int custom_dialog = 2131558585;

    /**
     * This field and notification_action_tombstone take consecutive values, 2131558737 and
     * 2131558738.
     */
    public final static int notification_action = 2131558737;

    public final static int notification_action_tombstone = 2131558738;

    /**
     * The layouts from here on come in small groups of neighbouring values: 746 to 747, 751 to
     * 752, and 764 to 766, with gaps between the groups.
     */
    public final static int notification_template_custom_big = 2131558746;

    public final static int notification_template_icon_group = 2131558747;

    public final static int notification_template_part_chronometer = 2131558751;

    public final static int notification_template_part_time = 2131558752;

    public final static int select_dialog_item_material = 2131558764;

    public final static int select_dialog_multichoice_material = 2131558765;

    public final static int select_dialog_singlechoice_material = 2131558766;

    /**
     * Holds the highest layout identifier in the class. It sits four past
     * select_dialog_singlechoice_material (2131558766), so 2131558767 through 2131558769 go unused
     * here.
     */
    public final static int support_simple_spinner_dropdown_item = 2131558770;
}
