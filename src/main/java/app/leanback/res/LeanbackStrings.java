/*
 * Holds named int constants, one per string entry, that callers use in place of literal numbers.
 * The class has no methods or instance state, so every use is a plain static field read. Each
 * field is static final with a constant initializer, so the compiler copies the number into each
 * caller's compiled code, and a changed value only reaches callers after they are recompiled as
 * well.
 */
package app.leanback.res;

/**
 * Marked final so it cannot be subclassed; with no explicit constructor the implicit public one
 * remains, but an instance would hold nothing beyond these static fields.
 */
public final class LeanbackStrings {
    /**
     * From here through the search-bar hints the values run from 2131886231 to 2131886268 with no
     * gap, each one above the one before, so no two constants here share a value and a switch over
     * them has no duplicate case labels.
     */
    public static final int lb_control_display_fast_forward_multiplier = 2131886231;
    public static final int lb_control_display_rewind_multiplier = 2131886232;
    public static final int lb_guidedaction_continue_title = 2131886233;
    public static final int lb_guidedaction_finish_title = 2131886234;
    public static final int lb_media_player_error = 2131886235;
    public static final int lb_navigation_menu_contentDescription = 2131886236;
    public static final int lb_onboarding_accessibility_next = 2131886237;
    public static final int lb_onboarding_get_started = 2131886238;
    public static final int lb_playback_controls_closed_captioning_disable = 2131886239;
    public static final int lb_playback_controls_closed_captioning_enable = 2131886240;
    public static final int lb_playback_controls_fast_forward = 2131886241;
    public static final int lb_playback_controls_fast_forward_multiplier = 2131886242;
    public static final int lb_playback_controls_hidden =
            2131886243;
    public static final int lb_playback_controls_high_quality_disable = 2131886244;
    public static final int lb_playback_controls_high_quality_enable = 2131886245;
    public static final int lb_playback_controls_more_actions = 2131886246;
    public static final int lb_playback_controls_pause = 2131886247;
    public static final int lb_playback_controls_picture_in_picture = 2131886248;
    public static final int lb_playback_controls_play = 2131886249;
    public static final int lb_playback_controls_repeat_all = 2131886250;
    public static final int lb_playback_controls_repeat_none = 2131886251;
    public static final int lb_playback_controls_repeat_one = 2131886252;
    public static final int lb_playback_controls_rewind = 2131886253;
    public static final int lb_playback_controls_rewind_multiplier = 2131886254;
    public static final int lb_playback_controls_shown =
            2131886255;
    public static final int lb_playback_controls_shuffle_disable = 2131886256;
    public static final int lb_playback_controls_shuffle_enable = 2131886257;
    public static final int lb_playback_controls_skip_next = 2131886258;
    public static final int lb_playback_controls_skip_previous = 2131886259;
    public static final int lb_playback_controls_thumb_down = 2131886260;
    public static final int lb_playback_controls_thumb_down_outline = 2131886261;
    public static final int lb_playback_controls_thumb_up = 2131886262;
    public static final int lb_playback_controls_thumb_up_outline = 2131886263;
    public static final int lb_playback_time_separator = 2131886264;
    public static final int lb_search_bar_hint = 2131886265;
    public static final int lb_search_bar_hint_speech = 2131886266;
    public static final int lb_search_bar_hint_with_title = 2131886267;
    public static final int lb_search_bar_hint_with_title_speech =
            2131886268;
    /**
     * The numbering jumps here: 2131886268 on the line above to 2131886358 skips 89 values, and
     * the next step to 2131886377 skips 18, so a value cannot be worked out from a field's
     * position in the list.
     */
    public static final int orb_search_action = 2131886358;
    public static final int status_bar_notification_info_overflow = 2131886377;
}
