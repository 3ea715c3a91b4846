/*
 * Holds named int constants for text appearances, themes and widget styles, grouped by name prefix
 * and listed in ascending numeric order. No method reads or changes them; callers read the static
 * fields directly, and because each is a compile-time constant, its number is copied into the
 * caller's compiled code, so a changed value needs callers rebuilt. Every value lies between
 * 2131952141 and 2131952878, above the largest value in the strings class, so no number here
 * equals any string constant.
 */
package app.leanback.res;

/**
 * Final with no instance fields; the class only groups the static constants below under one name.
 */
public final class LeanbackStyles {
    /**
     * The ten Notification text appearances take 2131952141 through 2131952150 in a row. For Info,
     * Line2, Time and Title, the Media form sits one above the plain form, for example Info at
     * 2131952142 and Info_Media at 2131952143. Notification_Media at 2131952146 is not next to
     * Notification at 2131952141.
     */
    public static final int TextAppearance_Compat_Notification = 2131952141;
    public static final int TextAppearance_Compat_Notification_Info = 2131952142;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131952143;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131952144;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131952145;
    public static final int TextAppearance_Compat_Notification_Media = 2131952146;
    public static final int TextAppearance_Compat_Notification_Time = 2131952147;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131952148;
    public static final int TextAppearance_Compat_Notification_Title = 2131952149;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131952150;
    /**
     * The sequence jumps from 2131952150 to 2131952162, skipping 11 values. From here the Leanback
     * text appearances run without a gap to 2131952185, so TextAppearance_LeanbackBase comes after
     * every TextAppearance_Leanback_ entry even though its name is shorter.
     */
    public static final int TextAppearance_Leanback = 2131952162;
    public static final int TextAppearance_Leanback_DetailsActionButton = 2131952163;
    public static final int TextAppearance_Leanback_DetailsDescriptionBody = 2131952164;
    public static final int TextAppearance_Leanback_DetailsDescriptionSubtitle = 2131952165;
    public static final int TextAppearance_Leanback_DetailsDescriptionTitle = 2131952166;
    public static final int TextAppearance_Leanback_ErrorMessage = 2131952167;
    public static final int TextAppearance_Leanback_Header = 2131952168;
    public static final int TextAppearance_Leanback_Header_Section = 2131952169;
    public static final int TextAppearance_Leanback_ImageCardView = 2131952170;
    public static final int TextAppearance_Leanback_ImageCardView_Content = 2131952171;
    public static final int TextAppearance_Leanback_ImageCardView_Title = 2131952172;
    public static final int TextAppearance_Leanback_PlaybackControlLabel = 2131952173;
    public static final int TextAppearance_Leanback_PlaybackControlsTime = 2131952174;
    public static final int TextAppearance_Leanback_PlaybackMediaItemDuration = 2131952175;
    public static final int TextAppearance_Leanback_PlaybackMediaItemName = 2131952176;
    public static final int TextAppearance_Leanback_PlaybackMediaItemNumber = 2131952177;
    public static final int TextAppearance_Leanback_PlaybackMediaListHeaderTitle = 2131952178;
    public static final int TextAppearance_Leanback_Row_Header = 2131952179;
    public static final int TextAppearance_Leanback_Row_Header_Description = 2131952180;
    public static final int TextAppearance_Leanback_Row_HoverCardDescription = 2131952181;
    public static final int TextAppearance_Leanback_Row_HoverCardTitle = 2131952182;
    public static final int TextAppearance_Leanback_SearchTextEdit =
            2131952183;
    public static final int TextAppearance_Leanback_Title = 2131952184;
    public static final int TextAppearance_LeanbackBase = 2131952185;
    /**
     * After a jump of 85, from 2131952185 to 2131952271, the eleven Theme constants take
     * 2131952271 through 2131952281 in a row, with Theme_LeanbackBase last as in the text
     * appearance group.
     */
    public static final int Theme_Leanback = 2131952271;
    public static final int Theme_Leanback_Browse = 2131952272;
    public static final int Theme_Leanback_Details = 2131952273;
    public static final int Theme_Leanback_Details_NoSharedElementTransition = 2131952274;
    public static final int Theme_Leanback_GuidedStep = 2131952275;
    public static final int Theme_Leanback_GuidedStep_Half = 2131952276;
    public static final int Theme_Leanback_GuidedStep_HalfBase = 2131952277;
    public static final int Theme_Leanback_GuidedStepBase = 2131952278;
    public static final int Theme_Leanback_Onboarding = 2131952279;
    public static final int Theme_Leanback_VerticalGrid = 2131952280;
    public static final int Theme_LeanbackBase = 2131952281;
    /**
     * The Widget_Compat pair sits at 2131952528 and 2131952529, 246 values past the last theme
     * constant.
     */
    public static final int Widget_Compat_NotificationActionContainer = 2131952528;
    public static final int Widget_Compat_NotificationActionText = 2131952529;
    /**
     * After a skip of 11 from 2131952529, the Widget_Leanback block runs unbroken from 2131952541
     * to 2131952616. It has 76 entries, so its last value is 75 above its first, and any entry's
     * value is 2131952541 plus its zero-based position in the block.
     */
    public static final int Widget_Leanback = 2131952541;
    public static final int Widget_Leanback_BaseCardViewStyle = 2131952542;
    public static final int Widget_Leanback_DetailsActionButtonStyle = 2131952543;
    public static final int Widget_Leanback_DetailsActionButtonStyleBase = 2131952544;
    public static final int Widget_Leanback_DetailsDescriptionBodyStyle = 2131952545;
    public static final int Widget_Leanback_DetailsDescriptionSubtitleStyle = 2131952546;
    public static final int Widget_Leanback_DetailsDescriptionTitleStyle = 2131952547;
    public static final int Widget_Leanback_ErrorMessageStyle = 2131952548;
    public static final int Widget_Leanback_GridItems = 2131952549;
    public static final int Widget_Leanback_GridItems_VerticalGridView = 2131952550;
    public static final int Widget_Leanback_GuidanceBreadcrumbStyle = 2131952551;
    public static final int Widget_Leanback_GuidanceContainerStyle = 2131952552;
    public static final int Widget_Leanback_GuidanceDescriptionStyle = 2131952553;
    public static final int Widget_Leanback_GuidanceIconStyle = 2131952554;
    public static final int Widget_Leanback_GuidanceTitleStyle = 2131952555;
    /**
     * Worked lookup inside the unbroken run: GuidedActionItemCheckmarkStyle is at zero-based
     * position 15 of the block, so its value is 2131952541 + 15 = 2131952556. This arithmetic does
     * not carry across the jumps before or after the block.
     */
    public static final int Widget_Leanback_GuidedActionItemCheckmarkStyle = 2131952556;
    public static final int Widget_Leanback_GuidedActionItemChevronStyle = 2131952557;
    public static final int Widget_Leanback_GuidedActionItemContainerStyle = 2131952558;
    public static final int Widget_Leanback_GuidedActionItemContentStyle = 2131952559;
    public static final int Widget_Leanback_GuidedActionItemDescriptionStyle = 2131952560;
    public static final int Widget_Leanback_GuidedActionItemIconStyle = 2131952561;
    public static final int Widget_Leanback_GuidedActionItemTitleStyle = 2131952562;
    public static final int Widget_Leanback_GuidedActionsContainerStyle = 2131952563;
    public static final int Widget_Leanback_GuidedActionsListStyle = 2131952564;
    public static final int Widget_Leanback_GuidedActionsSelectorStyle = 2131952565;
    public static final int Widget_Leanback_GuidedButtonActionsListStyle = 2131952566;
    public static final int Widget_Leanback_GuidedSubActionsListStyle = 2131952567;
    public static final int Widget_Leanback_Header = 2131952568;
    public static final int Widget_Leanback_Header_Section = 2131952569;
    public static final int Widget_Leanback_Headers = 2131952570;
    public static final int Widget_Leanback_Headers_VerticalGridView = 2131952571;
    public static final int Widget_Leanback_ImageCardView =
            2131952572;
    /**
     * The wrapped declaration above still counts as one entry, so position arithmetic holds here:
     * ImageCardView_BadgeStyle is at zero-based position 32, and 2131952541 + 32 = 2131952573.
     */
    public static final int Widget_Leanback_ImageCardView_BadgeStyle = 2131952573;
    public static final int Widget_Leanback_ImageCardView_ContentStyle = 2131952574;
    public static final int Widget_Leanback_ImageCardView_ImageStyle = 2131952575;
    public static final int Widget_Leanback_ImageCardView_InfoAreaStyle = 2131952576;
    public static final int Widget_Leanback_ImageCardView_TitleStyle = 2131952577;
    public static final int Widget_Leanback_ImageCardViewStyle = 2131952578;
    public static final int Widget_Leanback_OnboardingDescriptionStyle = 2131952579;
    public static final int Widget_Leanback_OnboardingHeaderStyle = 2131952580;
    public static final int Widget_Leanback_OnboardingLogoStyle = 2131952581;
    public static final int Widget_Leanback_OnboardingMainIconStyle = 2131952582;
    public static final int Widget_Leanback_OnboardingNavigatorContainerStyle = 2131952583;
    public static final int Widget_Leanback_OnboardingPageIndicatorStyle = 2131952584;
    public static final int Widget_Leanback_OnboardingStartButtonStyle = 2131952585;
    public static final int Widget_Leanback_OnboardingStartButtonStyleBase = 2131952586;
    public static final int Widget_Leanback_OnboardingTitleStyle = 2131952587;
    public static final int Widget_Leanback_PlaybackControlLabelStyle = 2131952588;
    public static final int Widget_Leanback_PlaybackControlsActionIconsStyle = 2131952589;
    public static final int Widget_Leanback_PlaybackControlsButtonStyle = 2131952590;
    public static final int Widget_Leanback_PlaybackControlsTimeStyle = 2131952591;
    public static final int Widget_Leanback_PlaybackMediaItemDetailsStyle = 2131952592;
    public static final int Widget_Leanback_PlaybackMediaItemDurationStyle = 2131952593;
    public static final int Widget_Leanback_PlaybackMediaItemNameStyle = 2131952594;
    public static final int Widget_Leanback_PlaybackMediaItemNumberStyle = 2131952595;
    public static final int Widget_Leanback_PlaybackMediaItemNumberViewFlipperStyle = 2131952596;
    public static final int Widget_Leanback_PlaybackMediaItemRowStyle = 2131952597;
    public static final int Widget_Leanback_PlaybackMediaItemSeparatorStyle = 2131952598;
    public static final int Widget_Leanback_PlaybackMediaListHeaderStyle = 2131952599;
    public static final int Widget_Leanback_PlaybackMediaListHeaderTitleStyle = 2131952600;
    public static final int Widget_Leanback_PlaybackRow = 2131952601;
    public static final int Widget_Leanback_Row = 2131952602;
    public static final int Widget_Leanback_Row_Header = 2131952603;
    public static final int Widget_Leanback_Row_Header_Description = 2131952604;
    public static final int Widget_Leanback_Row_HeaderDock = 2131952605;
    public static final int Widget_Leanback_Row_HorizontalGridView = 2131952606;
    public static final int Widget_Leanback_Row_HoverCardDescription = 2131952607;
    public static final int Widget_Leanback_Row_HoverCardTitle = 2131952608;
    public static final int Widget_Leanback_Rows = 2131952609;
    public static final int Widget_Leanback_Rows_VerticalGridView = 2131952610;
    public static final int Widget_Leanback_SearchOrbViewStyle = 2131952611;
    public static final int Widget_Leanback_Title = 2131952612;
    public static final int Widget_Leanback_Title_Icon = 2131952613;
    public static final int Widget_Leanback_Title_Text = 2131952614;
    public static final int Widget_Leanback_TitleView = 2131952615;
    /**
     * Widget_LeanbackBase closes the run at 2131952616, numbered after all Widget_Leanback_ names,
     * just as the Base entries come last among the text appearances and themes.
     */
    public static final int Widget_LeanbackBase = 2131952616;
    /**
     * The final constant jumps 261 values to 2131952878, the largest number in either class.
     */
    public static final int Widget_Support_CoordinatorLayout = 2131952878;
}
