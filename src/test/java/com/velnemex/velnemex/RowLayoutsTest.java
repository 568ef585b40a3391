/*
 * Inflates each listed layout into the kind of parent the app gives it and checks every named id:
 * the id must be present, and when a type follows the colon the view must be an instance of that
 * class. Four tests each pass a table to check. Each row holds a layout id, a parent-kind letter
 * and a space-separated lookup string; an empty string only checks that the layout inflates. check
 * builds a parent for the letter, inflates without attaching, finds each id by its resource name
 * and resolves each type's simple name through an ordered list of package prefixes.
 */
package com.velnemex.velnemex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.adapters.TestSSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every row and card layout the code inflates, in the kind of parent the code gives it, holds each id
 * the code looks up in it, as the type the code casts it to ("id:Type"; a bare id is only looked up).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class RowLayoutsTest {
    /**
     * Parent kinds used in the tables: RecyclerView, ListView, LinearLayout, or no parent. They
     * are chars so the tables can hold them as boxed Characters, which check unboxes for its
     * switch.
     */
    private static final char RECYCLER = 'R', LIST = 'L', LINEAR = 'F', NONE = 'N';

    @Test
    public void adapterRows() {
        // Rows that adapters inflate. Several lookup strings mix typed and bare ids; for example
        // fan_location in the fans rows is only required to exist. chat_away_item, gamecell and
        // the other NONE rows are inflated with no parent.
        check(new Object[][] {
                {R.layout.card_booster_ad, LIST, ""},
                {R.layout.card_game, LIST, "away_letter:MascotLogoView away_location:TextView away_name:TextView away_score:TextView"
                        + " home_letter:MascotLogoView home_location:TextView home_name:TextView home_score:TextView period:TextView"
                        + " photo_count:TextView photo_icon:ImageView post_count:TextView post_icon:ImageView"
                        + " sport_description:TextView sport_icon:ImageView"},
                {R.layout.card_game_post, LIST, "image:TouchImageView poster_image:CirclePhoto poster_info:TextView rank_badge:RankView"
                        + " rank_text:TextView team_names:TextView teams_bg:FrameLayout track_pixel_frame:RelativeLayout"
                        + " user_text:TextView video_icon:ImageView"},
                {R.layout.card_game_post_muted, LIST, "poster_image:CirclePhoto poster_info:TextView rank_badge:RankView rank_text:TextView"
                        + " track_pixel_frame:RelativeLayout user_text:TextView"},
                {R.layout.card_game_post_promo, LIST, "ad_container:RelativeLayout image:TouchImageView poster_image:CirclePhoto"
                        + " rank_badge:RankView team_names:TextView teams_bg:FrameLayout video_icon:ImageView"},
                {R.layout.card_playlist, LIST, "image_view:TouchImageView post_text:TextView team_name_section:RelativeLayout"
                        + " team_names:TextView track_pixel_frame:RelativeLayout user_image:UserProfilePhoto user_name:TextView"},
                {R.layout.card_view_more, LIST, "inner_layout:RelativeLayout more_info:TextView"},
                {R.layout.chat_away_item, NONE, "ad_container_chat:RelativeLayout booster_panel:LinearLayout chat_content:LinearLayout"
                        + " chat_content_muted:LinearLayout chat_controls:LinearLayout cheers_button:RelativeLayout"
                        + " more_button:RelativeLayout opengraph_content:LinearLayout profile_image:CirclePhoto rank_badge:RankView"
                        + " reply_button:RelativeLayout rounded_layout:RoundedRectLayout user_image_parent:RelativeLayout"},
                {R.layout.chat_empty_item, NONE, "textView:TextView"},
                {R.layout.dup_game_confirm, LIST, "bg:GameCellBGView cancel_button:Button create_button:Button match_message"},
                {R.layout.dup_game_item, LIST, "away_letter:MascotLogoView bg:GameCellBGView home_letter:MascotLogoView yes_button:Button"},
                {R.layout.dup_team_confirm, LIST, "bg:GameCellBGView cancel_button:Button create_button:Button match_message:TextView"},
                {R.layout.dup_team_item, LIST, "location:TextView mascot_view:MascotLogoView name:TextView yes_button:Button"},
                {R.layout.fans_list_divider, RECYCLER, ""},
                {R.layout.fans_list_fan_away, RECYCLER, "fan_banner:FanBanner fan_location fan_points fan_username user_image"},
                {R.layout.fans_list_fan_home, RECYCLER, "fan_banner:FanBanner fan_location fan_points fan_username user_image"},
                {R.layout.fans_list_subscribed_user, RECYCLER, "fan_location:TextView fan_username:TextView user_image:UserProfilePhoto"},
                {R.layout.fans_list_support, RECYCLER, "away_bar:FanSupportBar away_image:MascotLogoView away_panel away_points"
                        + " home_bar:FanSupportBar home_image:MascotLogoView home_panel home_points"},
                {R.layout.follow_user_item, RECYCLER, "profile_pic:CirclePhoto rank_badge:RankView rank_text:TextView"},
                {R.layout.gamecell, NONE, "awayLetter:MascotLogoView deleteButton:Button homeLetter:MascotLogoView sportIcon:ImageView"},
                {R.layout.game_link_short, RECYCLER, "away_letter:MascotLogoView content:LinearLayout date:TextView home_letter:MascotLogoView"},
                {R.layout.game_post_header, NONE, "comment_count:TextView"},
                {R.layout.game_post_item, NONE, "poster_comment:TextView poster_image:CirclePhoto rank_badge:RankView"},
                {R.layout.interest_item, RECYCLER, "display:TextView selected:RelativeLayout"},
                {R.layout.interest_item_header, RECYCLER, "display:TextView selected:RelativeLayout"},
                {R.layout.media_item, RECYCLER, "media_image:ImageView"},
                {R.layout.new_game_post_photo_actions, RECYCLER, "cheer_button:LinearLayout cheer_img:ImageView more_button:LinearLayout"
                        + " reply_button:LinearLayout"},
                {R.layout.new_game_post_photo_header, RECYCLER, "menu_button:RelativeLayout opengraph_content:LinearLayout"
                        + " playlist_title:TextView user_image:UserProfilePhoto"},
                {R.layout.new_game_post_photo_media, RECYCLER, "action_content:LinearLayout header_content:RelativeLayout"
                        + " image_view:ImageView progress_bar:ProgressBar up_next_area:RelativeLayout user_image:UserProfilePhoto"
                        + " video_frame:PlayerView video_parent:LinearLayout"},
                {R.layout.new_game_post_reply, RECYCLER, "opengraph_content:LinearLayout reply:TextView user_profile_pic:UserProfilePhoto"},
                {R.layout.notification_item, RECYCLER, "notification_text:TextView top_level:RelativeLayout"},
                {R.layout.notification_item_icon_game, RECYCLER, "away_mascot_view:MascotLogoView game_post_photo:ImageView"
                        + " home_mascot_view:MascotLogoView top_level:RelativeLayout"},
                {R.layout.notification_item_icon_img, RECYCLER, "icon_image:ImageView top_level:LinearLayout"},
                {R.layout.notification_item_icon_team, RECYCLER, "mascot_view:MascotLogoView top_level:LinearLayout"},
                {R.layout.notification_item_icon_user, RECYCLER, "profile_pic:CirclePhoto top_level:RelativeLayout"},
                {R.layout.profile_teamcell, RECYCLER, "bg:GameCellBGView follow_btn:ImageButton gm_badge_view:SvgImageView"
                        + " mascot_view:MascotLogoView team_area:RelativeLayout tc_name:TextView"},
                {R.layout.score_list_item, LIST, "away_score:TextView home_score:TextView segment:TextView"},
                {R.layout.team_chat_muted, RECYCLER, "clock_image:ImageView relative_time:TextView user_name:TextView user_profile_pic:UserProfilePhoto"},
                {R.layout.team_chat_reply, RECYCLER, "ad_container:LinearLayout cheer_button:LinearLayout clock_image:ImageView"
                        + " opengraph_content:LinearLayout user_image_parent:RelativeLayout user_profile_pic:UserProfilePhoto"},
                {R.layout.team_chat_top, RECYCLER, "cheer_button:LinearLayout more_image reply_button:LinearLayout"
                        + " user_profile_pic:UserProfilePhoto"},
                {R.layout.team_link, RECYCLER, "content team_letter:MascotLogoView team_mascot team_name"},
                {R.layout.team_tier_item, RECYCLER, "display:TextView"},
        });
    }

    @Test
    public void profileCards() {
        // Each profile card is a RecyclerView row; the two activity cards are only inflated, with
        // no ids checked.
        check(new Object[][] {
                {R.layout.profile_card_activity, RECYCLER, ""},
                {R.layout.profile_card_activity_item, RECYCLER, ""},
                {R.layout.profile_card_follows, RECYCLER, "followed_list:RecyclerView followers_list:RecyclerView none_followed"
                        + " see_all_panel users_following"},
                {R.layout.profile_card_header, RECYCLER, "follow_button:FollowButton header_img:ImageView location_panel:LinearLayout"
                        + " more_btn:Button profile_pic:CirclePhoto rank_badge:LongRankView rank_logo2:ImageView"
                        + " website_panel:LinearLayout website_text:TextView"},
                {R.layout.profile_card_media, RECYCLER, "media_list:RecyclerView no_media:TextView see_all_panel:LinearLayout"},
                {R.layout.profile_card_stats, RECYCLER, "cheers:TextView fan_points:TextView games:TextView posts:TextView vidpics:TextView"},
                {R.layout.profile_card_teams, RECYCLER, "fav_teams:TextView see_all_panel:LinearLayout teams_list:RecyclerView"},
        });
    }

    /** SportFx2View's inputs; the text ones are MaterialEditTexts (old support-library widgets). */
    @Test
    public void sportFxInputs() {
        // The inputs are inflated into a LinearLayout; the font spinner's item row goes into a
        // ListView, the only row in this table with a different parent.
        check(new Object[][] {
                {R.layout.sportfx_userinput_color_picker, LINEAR, "label:TextView pick_color_btn:Button"},
                {R.layout.sportfx_userinput_font_picker, LINEAR, "label:TextView spinner:Spinner"},
                {R.layout.sportfx_userinput_gamescore, LINEAR, "away_score:MaterialEditText home_score:MaterialEditText"},
                {R.layout.sportfx_userinput_show_here, LINEAR, "show_here_btn:Button show_here_text:TextView"},
                {R.layout.sportfx_userinput_string, LINEAR, "edit_string:MaterialEditText"},
                {R.layout.sportfx_userinput_string_save, LINEAR, "edit_string:MaterialEditText save_btn:Button"},
                {R.layout.sportfx_userinput_teamchooser, LINEAR, "away_check:ImageView away_mascot_view:MascotLogoView away_team"
                        + " home_check:ImageView home_mascot_view:MascotLogoView home_name:TextView home_team"},
                {R.layout.sportfx_userinput_textarea, LINEAR, "edit_string:MaterialEditText"},
                {R.layout.sportfx_userinput_textarea_save, LINEAR, "edit_string:MaterialEditText save_btn:Button"},
                {R.layout.sportfx_userinput_variation, LINEAR, "click_target label:TextView page_indicator:PageIndicatorView"},
                {R.layout.sportfx_font_spinner_item, LIST, ""},
        });
    }

    /** The invite list and the root package's list rows (drawer, chooser, hashtags, periods, team cells). */
    @Test
    public void inviteAndAppRows() {
        // Mixed parents: the contact row and the drawer header go into a ListView, the empty view
        // into a LinearLayout, and the remaining cells have no parent.
        check(new Object[][] {
                {R.layout.invite_contact_item, LIST, "chk_contact:CheckBox contact_intitials:ContactInitials contact_photo:ImageView"
                        + " data_view:TextView label_view:TextView name_view:TextView top_level:LinearLayout"},
                {R.layout.empty_view, LINEAR, "empty_text:TextView"},
                {R.layout.hashtag, NONE, "HT_closeButton:ImageView HT_text:TextView"},
                {R.layout.post_tag_cell_cell, NONE, "HT_closeButton:ImageView HT_text:TextView"},
                {R.layout.drawer_header, LIST, ""},
                {R.layout.period_picker_cell, NONE, "periodCellTextView:TextView"},
                {R.layout.pnav_header_cell, NONE, "PNAV_name:TextView"},
                {R.layout.pnav_icon_cell, NONE, "PNAV_name:TextView PNAV_pic:ImageView"},
                {R.layout.pnav_icon_profile, NONE, "PNAV_name:TextView PNAV_pic:CirclePhoto"},
                {R.layout.pnav_placeholder_cell, NONE, "PNAV_name:TextView PNAV_pic:ImageView"},
                {R.layout.pnav_team_cell, NONE, "PNAV_mascotLogoView:MascotLogoView PNAV_name:TextView"},
                {R.layout.chooser_account_cell, NONE, "CHOOSERCELL_title:TextView"},
                {R.layout.chooser_cancel_cell, NONE, "CHOOSERCELL_cancel:Button"},
                {R.layout.newteamcell, NONE, ""},
                {R.layout.teamcell, NONE, "bg:GameCellBGView deleteButton:Button gm_badge_view:SvgImageView inner_layout:RelativeLayout"
                        + " mascot_view:MascotLogoView tc_name:TextView"},
        });
    }

    /**
     * type() tries these prefixes in order and the first that yields a loadable class wins. So
     * TextView resolves to android.widget.TextView, and a name found under two prefixes takes the
     * earlier one. Every type named in a table must live under one of these prefixes.
     */
    private static final String[] PACKAGES = {"android.widget.", "com.velnemex.velnemex.widgets.", "com.velnemex.velnemex.",
            "androidx.recyclerview.widget.", "com.google.android.exoplayer2.ui.", "com.rengwuxian.materialedittext.",
            "com.rd."};

    private static void check(Object[][] rows) {
        // The activity is only built, with no lifecycle calls; check uses it just for resources
        // and a layout inflater.
        TestSSActivity activity = Robolectric.buildActivity(TestSSActivity.class).get();
        for (Object[] row : rows) {
            int layout = (Integer) row[0];
            // The entry name, such as card_game, labels the failure messages.
            String name = activity.getResources().getResourceEntryName(layout);
            ViewGroup parent = null;
            // The cast unboxes the stored Character for the switch. A letter with no case falls to
            // default and gets no parent, the same as NONE.
            switch ((Character) row[1]) {
                // RecyclerView needs a LayoutManager before it can generate layout params for an
                // inflated child; without one it throws IllegalStateException.
                case RECYCLER:
                    RecyclerView list = new RecyclerView(activity);
                    list.setLayoutManager(new LinearLayoutManager(activity));
                    parent = list;
                    break;
                // A ListView parent gives the root AbsListView layout params and a LinearLayout
                // parent gives it LinearLayout.LayoutParams, built from the root's layout_
                // attributes.
                case LIST: parent = new ListView(activity); break;
                case LINEAR: parent = new LinearLayout(activity); break;
                default: break;
            }
            // With attachToRoot false the parent only supplies LayoutParams, and the result is the
            // layout's own root view, not the parent. With a null parent the root's layout_
            // attributes are dropped.
            View root = LayoutInflater.from(activity).inflate(layout, parent, false);
            // Splitting an empty string gives one empty token, which is skipped below, so a "" row
            // checks inflation alone; doubled spaces also yield empty tokens that are skipped.
            // card_game's string, for example, gives fifteen lookups.
            for (String lookup : ((String) row[2]).split(" ")) {
                if (lookup.isEmpty()) continue;
                // "away_letter:MascotLogoView" splits into two parts; a bare "fan_points" gives
                // one part and is only checked for presence.
                String[] idType = lookup.split(":");
                // The id is resolved by name at run time, so the tables can list ids as strings;
                // getIdentifier returns 0 for a name with no id resource.
                View view = root.findViewById(activity.getResources().getIdentifier(idType[0], "id", activity.getPackageName()));
                assertNotNull(name + " has no " + idType[0], view);
                if (idType.length > 1) {
                    // isInstance accepts subclasses, so a view whose class extends the listed type
                    // passes. A mismatch reads like "card_game: away_letter is a
                    // android.widget.TextView", naming the class actually found.
                    assertTrue(name + ": " + idType[0] + " is a " + view.getClass().getName(), type(idType[1]).isInstance(view));
                }
            }
        }
    }

    /**
     * Resolves a simple class name against PACKAGES. For example, "RankView" fails as
     * android.widget.RankView and then loads from the widgets package.
     */
    private static Class<?> type(String simpleName) {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + simpleName);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        // No prefix produced a class, for example when a type is misspelled, so the table fails
        // with this error.
        throw new AssertionError("no view class " + simpleName);
    }
}
