/*
 * Smoke-tests the app's custom views and SlideMenu under Robolectric, using a set-up
 * TestSSActivity as their context. The first test builds each listed view class by reflection,
 * gives it a fixed size and draws it onto one bitmap, and passes as long as nothing throws. The
 * second test feeds SlideMenu a tab list in the map form the menu reads and lays it out. It then
 * checks the selected index, the slider's offset and the index the listener reports.
 */
package com.velnemex.velnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnemex.velnemex.adapters.TestSSActivity;
import com.velnemex.velnemex.widgets.CameraGrid;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.ContactInitials;
import com.velnemex.velnemex.widgets.FanBanner;
import com.velnemex.velnemex.widgets.FanSupportBar;
import com.velnemex.velnemex.widgets.LongRankView;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.RankView;
import com.velnemex.velnemex.widgets.RoundedRectLayout;
import com.velnemex.velnemex.widgets.SlideMenu;
import com.velnemex.velnemex.widgets.SvgImageView;
import com.velnemex.velnemex.widgets.UserProfilePhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The app's own views: each is made, laid out and drawn as a screen does; SlideMenu's tabs work. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class CustomViewsTest {

    /**
     * Every class in the array must have a public constructor taking only a Context; otherwise
     * getConstructor throws NoSuchMethodException and the test fails.
     */
    @Test
    public void eachViewLaysOutAndDraws() throws Exception {
        TestSSActivity activity = Robolectric.buildActivity(TestSSActivity.class).setup().get();
        Class<?>[] views = {MascotLogoView.class, CirclePhoto.class, RankView.class, LongRankView.class, FanBanner.class,
                FanSupportBar.class, UserProfilePhoto.class, SvgImageView.class, ContactInitials.class, RoundedRectLayout.class,
                CameraGrid.class, GameCellBGView.class, HorizontalGradient.class, TeamFinger.class,
                ScoreButtonView.class, PeriodButtonView.class, JImageView.class,
                BoxScoreView.class, HorizontalLayout.class};
        // One 300×120 bitmap is shared by all the views; each draw paints over the last one, and
        // the pixels are never inspected.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888));
        for (Class<?> type : views) {
            View view = (View) type.getConstructor(Context.class).newInstance(activity);
            // EXACTLY specs at the canvas size measure each view to the same 300×120 bounds it is
            // then laid out in and drawn at.
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 120);
            view.draw(canvas);
        }
    }

    /** Tabs from titles and an icon; the selected tab's slider sits under it, a tap reports the tapped tab. */
    @Test
    public void slideMenuPlacesTheSliderAndReportsTheTappedTab() {
        TestSSActivity activity = Robolectric.buildActivity(TestSSActivity.class).setup().get();
        SlideMenu menu = new SlideMenu(activity);
        ArrayList<Map<String, Object>> tabs = new ArrayList<>();
        // Two text tabs and one icon tab. A String goes under "title" with a "widthPercW" share,
        // the drawable id goes under "drawable" with a "widthPercH" share, and each share is 0.3.
        for (Object tab : new Object[] {"ALL\nSPORTS", "Photos", R.drawable.football_mask}) {
            Map<String, Object> info = new HashMap<>();
            info.put(tab instanceof String ? "title" : "drawable", tab);
            info.put(tab instanceof String ? "widthPercW" : "widthPercH", 0.3f); // as GameCollectionFragment sets them
            tabs.add(info);
        }
        menu.setMenuTitles(tabs);
        // Attaching the menu to the activity gives it a window before the explicit measure and
        // layout at 300×60.
        activity.setContentView(menu, new ViewGroup.LayoutParams(300, 60));
        menu.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 300, 60);
        menu.setSelectedButton(1);
        assertEquals(1, (int) menu.getSelectedItem());
        View slider = menu.findViewById(R.id.slider);
        // Tab 1 comes after tab 0, so the test expects the slider placed under it to have a
        // positive left margin.
        assertTrue(((ViewGroup.MarginLayoutParams) slider.getLayoutParams()).leftMargin > 0);

        int[] tapped = {-1};
        // A one-element array lets the lambda record the index, because the locals it captures
        // must be effectively final; -1 means no callback happened. The click below reads "layout"
        // from the same map that was passed to setMenuTitles, so the test relies on the menu
        // storing each tab's LinearLayout there.
        menu.setOnMenuItemSelectedListener(i -> tapped[0] = i);
        ((LinearLayout) tabs.get(2).get("layout")).performClick();
        assertEquals(2, tapped[0]);
    }
}
