/*
 * Runs a four-page onboarding ViewPager: a static page, two video pages and a final page whose
 * buttons lead to the location-permission, team-pick or sign-in screens. The outer fragment keeps
 * references to both video pages. It pauses the visible one when a drag starts and unpauses both
 * when scrolling settles or the fragment resumes. On each page change it updates a row of dots and
 * a swipe hint. A "close_arg" of "4" opens the pager directly on the last page, and back presses
 * are consumed while the action bar and drawer stay hidden.
 */
package com.velnemex.velnemex.screens;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.fragments.OnboardVideoPage;

/*
A screen showing intro slides.
 */

public class OnboardIntroScreen extends SSFragment {
    private final String TAG = "OnboardIntroScreen";

    /**
     * First page, which only inflates a fixed layout.
     */
    public static class OnboardPage1 extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.onboard_intro_page_1, container, false);
        }
    }

    /**
     * Supplies its layout, raw video and caption through fields inherited from OnboardVideoPage,
     * set in the constructor so they are in place before any lifecycle callback runs.
     */
    public static class OnboardPage2 extends OnboardVideoPage {
        public OnboardPage2() {
            layoutId = R.layout.onboard_intro_video_page;
            videoId = R.raw.video_wall;
            displayText = "Realtime scores, videos, and photos straight from the fans in the stands";
        }
    }

    /**
     * Video page that also resizes its video, surrounding frame image and vertical line to the
     * display height.
     */
    public static class OnboardPage3 extends OnboardVideoPage {
        RelativeLayout videoLayout;
        ImageView videoFrame;
        View vertLine;

        public OnboardPage3() {
            layoutId = R.layout.onboard_intro_video_page2;
            videoId = R.raw.game_chat_sim;
            displayText = "Support your teams by cheering and chatting during games";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inherited view is built first; the three extra views are then looked up in it
            // for update to size.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            videoLayout = view.findViewById(R.id.video_layout);
            videoFrame = view.findViewById(R.id.video_frame);
            vertLine = view.findViewById(R.id.vert_line);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // update is queued 250 ms later on the video view, and only when the inherited
            // videoView exists.
            if(videoView != null) {
                videoView.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                }, 250);
            }
        }

        /**
         * Each step returns early if the activity, window manager or display is unavailable,
         * leaving the current sizes unchanged.
         */
        public void update() {
            Activity activity = getActivity();
            if(activity == null)
                return;

            WindowManager wm = activity.getWindowManager();
            if(wm == null)
                return;

            Display display = wm.getDefaultDisplay();
            if(display == null)
                return;

            Point size = new Point();
            display.getSize(size);

            // Video height is 63% of the display height. For a 2000 px tall display, maxHeight is
            // 1260.
            int maxHeight = (int)(size.y * .63);

            // Width is derived from the height by a fixed ratio: 1260 gives (int)822.03, which is
            // 822.
            int videoWidth = (int)(maxHeight * 0.65240641711);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = videoWidth;
            params.height = maxHeight;
            videoView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) videoFrame.getLayoutParams();
            // The frame is 10% larger in each direction: 822 x 1260 becomes 904 x 1386.
            params.width = (int)(videoWidth * 1.1);
            params.height = (int)(maxHeight * 1.1);
            videoFrame.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) vertLine.getLayoutParams();
            // The line is 25% wider than the video, so 822 gives (int)1027.5, which is 1027.
            params.width = (int)(videoWidth * 1.25f);
            vertLine.setLayoutParams(params);

            // Moves the video down by 2% of its height, which is 25.2 px for a height of 1260.
            videoView.setY(maxHeight * .02f);
        }
    }

    /**
     * Last page, with a primary button and a sign-in link.
     */
    public static class OnboardPage4 extends Fragment {
        Button doThis;
        TextView signIn;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.onboard_intro_page_4, container, false);

            doThis = view.findViewById(R.id.do_this);
            doThis.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if(activity instanceof SSActivity) {
                        // If fine location is not yet granted, the user is sent to the location
                        // request screen; otherwise straight to team picking.
                        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            ScreenManager.activateScreen(((SSActivity) activity), AppScreen.LOCATION_REQUEST_SCREEN);
                        else
                            ScreenManager.activateScreen(((SSActivity) activity), AppScreen.NEW_TEAM_PICK);
                    }
                }
            });

            signIn = view.findViewById(R.id.sign_in);
            signIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if(activity instanceof SSActivity) {
                        // Without location permission, sign-in first goes to the location request
                        // screen, flagged with during_signin. With permission granted, SIGNIN
                        // receives close_back and a close_arg of "4", the same value onCreateView
                        // checks to open on this last page.
                        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            Bundle args = new Bundle();
                            args.putBoolean("during_signin", true);
                            ScreenManager.activateScreen(((SSActivity) activity), AppScreen.LOCATION_REQUEST_SCREEN, args);
                        }
                        else {
                            Bundle args = new Bundle();
                            args.putSerializable("close_back", AppScreen.ONBOARD_INTRO);
                            args.putString("close_arg", "4");

                            ScreenManager.activateScreen(((SSActivity) activity), AppScreen.SIGNIN, args);
                        }
                    }
                }
            });

            return view;
        }
    }

    @Override
    public void onResume () {
        // Resumes both video pages, if they exist, when the screen comes back to the foreground.
        super.onResume();

        if(page2 != null)
            page2.unpause();

        if(page3 != null)
            page3.unpause();
    }

    RelativeLayout rootView;
    LinearLayout dots;
    TextView swipeMsg;
    ImageView dot1, dot2, dot3, dot4;
    ViewPager pager;
    PagerAdapter pagerAdapter;

    /**
     * Set by the adapter and kept so pause and unpause can reach the video pages directly.
     */
    OnboardVideoPage page2;
    OnboardPage3 page3;
    /**
     * Track which video page is selected, so a drag pauses only the one being shown.
     */
    boolean onPage2 = false;
    boolean onPage3 = false;

    @Override
    public void setArguments(Bundle args) {
        // close_arg is parsed as soon as arguments arrive, before any view exists.
        super.setArguments(args);
        handleArguments(args);
    }

    protected void handleArguments(Bundle args) {
        if(args != null) {
            closeArg = args.getString("close_arg", null);
        }
    }
    String closeArg = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // savedInstanceState goes through the same parser, so a close_arg saved there replaces the
        // value taken from the arguments.
        handleArguments(savedInstanceState);

        rootView = (RelativeLayout)inflater.inflate(R.layout.onboard_intro_screen, container, false);

        dots = rootView.findViewById(R.id.dots);
        swipeMsg = rootView.findViewById(R.id.swipe_msg);

        dot1 = rootView.findViewById(R.id.dot1);
        dot2 = rootView.findViewById(R.id.dot2);
        dot3 = rootView.findViewById(R.id.dot3);
        dot4 = rootView.findViewById(R.id.dot4);

        pager = rootView.findViewById(R.id.pager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int j) {}
            @Override
            public void onPageSelected(int i) {
                // All four dots are reset and both flags cleared, then only the selected page is
                // marked. For example, i = 2 makes dot3 solid and sets onPage3.
                dots.setVisibility(View.VISIBLE);

                dot1.setImageResource(R.drawable.trans_dot);
                dot2.setImageResource(R.drawable.trans_dot);
                dot3.setImageResource(R.drawable.trans_dot);
                dot4.setImageResource(R.drawable.trans_dot);

                onPage2 = false;
                onPage3 = false;

                switch(i) {
                    case 0:
                        dot1.setImageResource(R.drawable.solid_dot);
                        break;
                    case 1:
                        onPage2 = true;
                        dot2.setImageResource(R.drawable.solid_dot);
                        break;
                    case 2:
                        onPage3 = true;
                        dot3.setImageResource(R.drawable.solid_dot);
                        break;
                    case 3:
                        // On the last page the dots are hidden, and the pager gets a touch
                        // listener that returns true for every event.
                        dots.setVisibility(View.GONE);

                        //disable pager touch events
                        pager.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        break;
                }

                // The swipe hint mirrors the dots, so it is hidden only on the last page.
                swipeMsg.setVisibility(dots.getVisibility());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Starting a drag pauses only the visible video page, while settling to idle
                // unpauses both pages regardless of which one is showing.
                if(state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if(onPage2 && page2 != null)
                        page2.pause();

                    if(onPage3 && page3 != null)
                        page3.pause();
                }
                else if(state == ViewPager.SCROLL_STATE_IDLE) {
                    if(page2 != null)
                        page2.unpause();

                    if(page3 != null)
                        page3.unpause();
                }
            }
        });

        // Pages are child fragments, so the adapter uses the child fragment manager.
        pagerAdapter = new OnboardPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        if("4".equals(closeArg))
            pager.setCurrentItem(3);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reruns the sizing, since the display height may change with the new configuration.
        if(page3 != null)
            page3.update();
    }

    private static final int NUM_PAGES = 4;

    /**
     * Pages 0 and 3 are created fresh on each getItem call, while pages 1 and 2 are cached in
     * page2 and page3 and reused.
     */
    private class OnboardPagerAdapter extends FragmentStatePagerAdapter {
        public OnboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 3:
                    return new OnboardPage4();
                case 2:
                    if(page3 == null)
                        page3 = new OnboardPage3();

                    return page3;
                case 1:
                    if(page2 == null)
                        page2 = new OnboardPage2();

                    return page2;

                case 0:
                default:
                    return new OnboardPage1();
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Recording what super.instantiateItem returns keeps page2 and page3 pointing at the
            // fragments the pager actually holds, not only at instances getItem created.
            if(position == 1 && item instanceof OnboardVideoPage)
                page2 = (OnboardVideoPage) item;
            else if(position == 2 && item instanceof OnboardPage3)
                page3 = (OnboardPage3) item;
            return item;
        }
    }

    @Override
    public boolean onBackPressed() {
        return true; //Swallow back presses
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if(activity == null)
            return;

        activity.resetOptionsMenu();
        activity.hideActionBar();
        activity.setDrawerEnabled(false);

        activity.invalidateOptionsMenu();
    }
}
