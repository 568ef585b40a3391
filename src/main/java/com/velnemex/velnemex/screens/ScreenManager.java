package com.velnemex.velnemex.screens;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.photo.OverlayRenderer;
import com.velnemex.velnemex.util.Analytics;

import java.util.Stack;

//----------------------------------------------------------------------------------------------------------------------

/**
 * The ScreenManager is responsible for managing the control and behavior of each Activity and Fragment.
 */
public class ScreenManager {

    //-----------------------------------------------------------
    // region Enums

    /**
     * This enumeration defines special parameters for the specification of how a SSFragment should be activated.
     */
    public enum ActivateFlags {
        /**
         * Indicates no special flags.
         */
        NONE(0),

        /**
         * Indicates that a new top-level task should be created. All previous activations at the top level will be removed from the back stack if this flag is
         * set. When the fragment is pushed back on the back stack, it will be at the beginning of the back stack.
         */
        NEW_TOP(0x01);

        //--------------------------------------------------
        // region Properties

        private int id = 0;

        // endregion Properties

        //--------------------------------------------------
        // region Initialization


        /**
         * Constructs an enumeration constant with a specific constant value, which determines the flag's value.
         *
         * @param id The flag's integer constant value.
         */
        ActivateFlags(int id) {
            this.id = id;
        }

        // endregion Initialization

        //-------------------------------------------------
        // region Public Methods

        /**
         * Determines whether a particular flag value is part of this enumeration instance's flag.
         *
         * @param flag The flag that should be accessed.
         * @return Returns true if the specified flag is part of the enumeration instance's flag; otherwise, false.
         */
        public boolean isSet(ActivateFlags flag) {
            // This is a bitmask test. NEW_TOP.isSet(NEW_TOP) gives 1 & 1 == 1, which is true.
            // NONE.isSet(NEW_TOP) gives 0 & 1 == 0, which is not 1, so false. Any value's
            // isSet(NONE) is true because x & 0 == 0.
            return (this.id & flag.id) == flag.id;
        }

        // endregion Public Methods
    }

    /**
     * This enumeration defines special parameters for the specification of how and if a SSFragment should be animated as it is activated.
     */
    public enum Animate {
        /**
         * Indicates no animation will be used.
         */
        NONE,

        /**
         * Indicates an immediate (non-animated) switch.
         */
        IMMEDIATE,

        /**
         * Indicates animation in the forward direction.
         */
        FORWARD,

        /**
         * Indicates animation in the backward direction.
         */
        BACKWARD
    }

    //endregion Enums

    public interface TaskCompleteListener {
        /**
         * Receives the Bundle given to endSubTask, which is null when the one-argument overload is
         * used.
         */
        void onTaskComplete(Bundle args);
    }

    /**
     * Marks where a sub task began. The checkpoints live in a static stack, so every activity
     * using this class shares them, and the newest checkpoint is always the one ended first.
     */
    private static class TaskCheckpoint {

        int backStackSize;
        TaskCompleteListener completeListener;

        TaskCheckpoint(int backStackSize, TaskCompleteListener completeListener) {
            this.backStackSize = backStackSize;
            this.completeListener = completeListener;
        }
    }

    //region Properties

    /**
     * The class name of the ScreenManager used for logging purposes.
     */
    private static final String TAG = "ScreenManager";

    /**
     * The task flow stack for the current app's Activity. Each item in the stack signals the start of a new task sequence by defining the
     * FragmentManager stack size at that point for the current Activity. When the sub task ends, the back stack is popped back to that point and
     * the completion listener associated with the checkpoint is notified.
     */
    private static final Stack<TaskCheckpoint> tasks = new Stack<>();

    //endregion Properties

    //region Public Methods

    //-----------------------------------------------------------
    // region Accessor-Mutators

    /**
     * Gets the currently active screen for the specified Activity object.
     *
     * @param activity The Activity object for which the current screen should be returned.
     * @return The SSFragment object that is the current screen for the specified Activity object, or null if the current screen cannot be identified.
     */
    public static SSFragment getCurrentScreen(FragmentActivity activity) {

        SSFragment fragment = null;

        if (activity == null) {
            return null;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return null;
        }

        // The current screen is whatever fragment occupies the main content container. A fragment
        // that is not an SSFragment yields null.
        Fragment baseFragment = fragmentManager.findFragmentById(R.id.MAIN_content);
        if (baseFragment != null) {
            if (baseFragment instanceof SSFragment) {
                fragment = (SSFragment) baseFragment;
            }
        }

        return fragment;
    }

    // endregion Accessor-Mutators

    //------------------------------------------------------------
    // region Methods

    //-----------------------------------------------------------
    // region Public Methods

    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity  The Activity for which the related fragment should be activated.
     * @param appScreen The AppScreen instance that identifies which screen should be activated. If this value is not knowns a default screen is used.
     */
    public static void activateScreen(SSActivity activity, AppScreen appScreen) {
        activateScreen(activity, appScreen, null, ActivateFlags.NONE, Animate.NONE);
    }

    public static void activateScreen(final SSActivity activity, AppScreen appScreen, Bundle args, ActivateFlags flags, Animate animate) {

        // A null screen identifier falls back to the default screen.
        if (appScreen == null) {
            appScreen = AppScreen.DEFAULT;
        }

        SSFragment fragment = null;
        try {
            // This needs an accessible no-argument constructor. On failure the fragment stays
            // null, and the default screen is shown instead.
            fragment = (SSFragment) appScreen.getScreenClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
        }

        activateScreen(activity, fragment, args, flags, animate);
    }

    /**
     * Starts an action sequence for later processing.
     *
     * @param activity The Activity for which this sub task flow should take place.
     */
    public static void startSubTask(SSActivity activity) {
        startSubTask(activity, null);
    }

    /**
     * Starts an action sequence for later processing.
     *
     * @param activity The Activity for which this sub task flow should take place.
     */
    public static void startSubTask(SSActivity activity, TaskCompleteListener listener) {
        Log.i(TAG, "startSubTask: " + activity);

        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        // Records the back stack size before any sub task screens are pushed. endSubTask later
        // pops back to exactly this size.
        tasks.push(new TaskCheckpoint(fragmentManager.getBackStackEntryCount(), listener));
    }

    /**
     * Ends an action sequence when an action within the flow has completed.
     *
     * @param activity The Activity for which this sub task flow should take place.
     */
    public static void endSubTask(SSActivity activity) {
        endSubTask(activity, null);
    }

    /**
     * Ends an action sequence when an action within the flow has completed.
     *
     * @param activity The Activity for which this sub task flow should take place.
     */
    public static void endSubTask(SSActivity activity, Bundle args) {
        Log.i(TAG, "endSubTask");


        // With no open sub task there is no point to return to. The default screen is started as a
        // new top-level task instead.
        if (tasks.size() < 1) {
            // The task stack is invalid. Make sure at least one task stack is active. If not, activate the default screen.
            ScreenManager.activateScreen(activity, AppScreen.DEFAULT, ActivateFlags.NEW_TOP);
            return;
        }

        // The checkpoint is removed before the pops happen, so it is used at most once.
        TaskCheckpoint taskCheckpoint = tasks.pop();

        if (taskCheckpoint.backStackSize > -1) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            int backCount = fragmentManager.getBackStackEntryCount();
            // This can be zero or negative when the user has already backed out of part of the sub
            // task. In that case the loop below pops nothing. For example, a checkpoint at 3 with
            // 5 entries now gives 2 pops.
            int count = backCount - taskCheckpoint.backStackSize;

            for (int i = 0; i < count; i++) {
                fragmentManager.popBackStack();
            }

            // popBackStack only queues the pops. Running them here means the listener below sees
            // the screen that was current when the sub task started.
            fragmentManager.executePendingTransactions();

            if (taskCheckpoint.completeListener != null) {
                taskCheckpoint.completeListener.onTaskComplete(args);
            }
        }

        activity.hideKeyboard();

        // The action bar is shown after every sub task end, whatever screen is now current.
        activity.showActionBar();
    }

    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity       The Activity for which the related fragment should be activated.
     * @param screenFragment The SSFragment instance that represents the screen that should be activated. If this value is null a default screen is used.
     * @param argsIn         An optional Bundle object containing arguments that should be passed to the screen.
     * @param animate        An enumeration value indicating if the screen should be animated to appear and if so, which direction.
     */
    public static void activateScreen(final SSActivity activity, final SSFragment screenFragment, Bundle argsIn, final ActivateFlags flags,
                                      final Animate animate) {
        Log.i(TAG, "ScreenManager activiateScreen " + screenFragment);

        if (activity == null) {
            return;
        }

        boolean skipAd = false;
        // This is a final alias so the ad listener below can capture it and pass the same
        // arguments through when the ad finishes.
        final Bundle args = argsIn;
        // A "skip_ad" argument of true bypasses the interstitial. The same Bundle is later set as
        // the screen's arguments, so the key stays visible to that screen.
        if (args != null && args.containsKey("skip_ad")) {
            skipAd = args.getBoolean("skip_ad");
        }

        Log.i(TAG, "iad skip_ad: " + skipAd);

        if (screenFragment != null && screenFragment.getClass() != null && !skipAd) {
            String className = screenFragment.getClass().getSimpleName();

            // Matching is by simple class name, so renaming one of these screen classes quietly
            // removes it from the set that may show an interstitial first.
            switch (className) {
                case "NotificationsScreen":
                case "NewProfileScreen":
                case "TeamScreen":
                case "ManageTeamsScreen":
                case "ManageGamesScreen":
                case "NewGamePostScreen":
                case "ScoreScreen": {
                    if (activity instanceof MainActivity) {
                        // When this returns true, activation is deferred until onAdDone. A
                        // cancelled ad leaves the current screen in place, and the requested
                        // screen is never activated. When it returns false, the code falls through
                        // to activate the screen at once.
                        boolean adLoading = ((MainActivity) activity).showInterstitialIfTime(new MainActivity.OnAdDoneListener() {
                            @Override
                            public void onAdDone() {
                                ScreenManager.finishActivateScreen(activity, screenFragment, args, flags, animate);
                            }

                            @Override
                            public void onAdCancelled() {
                                // doing nothing handles cancellation
                            }

                        });
                        if (adLoading) {
                            return;
                        }
                    }

                    break;
                }
                default: {
                    Log.i(TAG, "iad Screen [" + className + "] excluded");
                    break;
                }
            }
        }

        finishActivateScreen(activity, screenFragment, args, flags, animate);
    }


    private static void finishActivateScreen(final SSActivity activity, SSFragment screenFragment, final Bundle args, final ActivateFlags flags, final Animate animate) {
        // Shared final step of activation, reached either directly or after an interstitial ad
        // finishes.
        OverlayRenderer.resetCache();

        activity.showLoadingScreen(false);

        // A null screen falls back to the default screen, including when creating the requested
        // screen class failed. If the default screen cannot be created either, nothing is shown
        // and the loading screen stays hidden.
        if (screenFragment == null) {
            try {
                screenFragment = (SSFragment) AppScreen.DEFAULT.getScreenClass().newInstance();
            } catch (Exception e) {
                Log.d(TAG, "Unable to create instance of default screen fragment: " + e);
                return;
            }
        }

        // A null argument Bundle leaves any arguments already on the fragment untouched. Arguments
        // are set before the transaction adds the fragment.
        if (args != null) {
            screenFragment.setArguments(args);
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) {
            Log.e(TAG, "Unable to get support fragment manager");
            return;
        }

        SSFragment currentScreen = getCurrentScreen(activity);
        try {
            if (currentScreen != null && currentScreen instanceof NewProfileScreen) {
                fragmentManager.saveFragmentInstanceState(currentScreen);
            }

            // NEW_TOP discards all task checkpoints without notifying their listeners. It then
            // empties the back stack, so the new screen becomes its first entry.
            if (flags.isSet(ActivateFlags.NEW_TOP)) {
                tasks.clear();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
        }


        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Every value except IMMEDIATE uses the same enter and exit animations, including NONE and
        // BACKWARD.
        if (animate != Animate.IMMEDIATE) {
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit);
        }

        fragmentTransaction.replace(R.id.MAIN_content, screenFragment);
        try {
            // The entry is named after the screen, which lets popBackStackToScreen pop back to it
            // by name.
            fragmentTransaction.addToBackStack(AppScreen.getAppScreenByClass(screenFragment.getClass()).getScreenName());
            // The commit still happens after the activity has saved its state. Such a transaction
            // is lost if the activity is later restored from that state.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.d(TAG, "fragment commit exception: " + e);
        }

        activity.hideKeyboard();

        // For these screens the action bar is not shown here. It keeps whatever visibility it had
        // before.
        if (!(screenFragment instanceof TwitterLoginScreen) && !(screenFragment instanceof NewGamePostScreen)) {
            activity.showActionBar();
        }

        // register screen in analytics
        Analytics.trackScreenChanged(activity, screenFragment.getScreenName());

        activity.closeDrawer();

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one. The registration refresh runs one second later, after the queued transaction has
        // been applied.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                activity.userRegistrationChanged();
            }
        }, 1000);
    }


    /**
     * Activates the specified application screen for the current user, creating a new task context.
     *
     * @param activity  The Activity for which the related fragment should be activated.
     * @param appScreen The AppScreen instance that identifies which screen should be activated. If this value is not knowns a default screen is used.
     * @param flags     A flags enumeration value indicating if new top level task flow should be constructed.
     */
    public static void activateScreen(SSActivity activity, AppScreen appScreen, ActivateFlags flags) {
        activateScreen(activity, appScreen, null, flags, Animate.NONE);
    }

    /**
     * Activates the specified application screen for the current user, creating a new task context.
     *
     * @param activity  The Activity for which the related fragment should be activated.
     * @param appScreen The AppScreen instance that identifies which screen should be activated. If this value is not knowns a default screen is used.
     * @param flags     A flags enumeration value indicating if new top level task flow should be constructed.
     * @param args      An optional Bundle object containing arguments that should be passed to the screen.
     */
    public static void activateScreen(SSActivity activity, AppScreen appScreen, Bundle args, ActivateFlags flags) {
        activateScreen(activity, appScreen, args, flags, Animate.NONE);
    }

    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity  The Activity for which the related fragment should be activated.
     * @param appScreen The AppScreen instance that identifies which screen should be activated. If this value is not knowns a default screen is used.
     * @param animate   An enumeration value indicating if the screen should be animated to appear and if so, which direction.
     */
    public static void activateScreen(SSActivity activity, AppScreen appScreen, Bundle args, Animate animate) {
        activateScreen(activity, appScreen, args, ActivateFlags.NONE, animate);
    }

    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity   The Activity for which the related fragment should be activated.
     * @param appScreen  The AppScreen instance that identifies which screen should be activated. If this value is not knowns a default screen is used.
     * @param animate    An enumeration value indicating if the screen should be animated to appear and if so, which direction.
     */
    public static void activateScreen(SSActivity activity, AppScreen appScreen, Animate animate) {
        activateScreen(activity, appScreen, null, ActivateFlags.NONE, animate);
    }

    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity  The Activity for which the related fragment should be activated.
     * @param appScreen The AppScreen instance that identifies which screen should be activated. If this value is not knowns a default screen is used.
     * @param args      An optional Bundle object containing arguments that should be passed to the screen.
     */
    public static void activateScreen(SSActivity activity, AppScreen appScreen, Bundle args) {
        activateScreen(activity, appScreen, args, ActivateFlags.NONE, Animate.FORWARD);
    }

    /**
     * Activates the specified application screen for the current user, creating a new task context.
     *
     * @param activity The Activity for which the related fragment should be activated.
     * @param fragment The SSFragment instance that represent the screen that should be activated.
     * @param flags    A flags enumeration value indicating if new top level task flow should be constructed.
     */
    public static void activateScreen(SSActivity activity, SSFragment fragment, ActivateFlags flags) {
        activateScreen(activity, fragment, null, flags, Animate.NONE);
    }

    /**
     * Activates the specified application screen for the current user, creating a new task context.
     *
     * @param activity The Activity for which the related fragment should be activated.
     * @param fragment The SSFragment instance that represent the screen that should be activated.
     * @param flags    A flags enumeration value indicating if new top level task flow should be constructed.
     * @param args     An optional Bundle object containing arguments that should be passed to the screen.
     */
    public static void activateScreen(SSActivity activity, SSFragment fragment, Bundle args, ActivateFlags flags) {
        activateScreen(activity, fragment, args, flags, Animate.NONE);
    }

    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity The Activity for which the related fragment should be activated.
     * @param fragment The SSFragment instance that represent the screen that should be activated.
     * @param args     An optional Bundle object containing arguments that should be passed to the screen.
     */
    public static void activateScreen(SSActivity activity, SSFragment fragment, Bundle args, Animate animate) {
        activateScreen(activity, fragment, args, ActivateFlags.NONE, animate);
    }

    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity The Activity for which the related fragment should be activated.
     * @param fragment The SSFragment instance that represent the screen that should be activated.
     * @param animate  An enumeration value indicating if the screen should be animated to appear and if so, which direction.
     */
    public static void activateScreen(SSActivity activity, SSFragment fragment, Animate animate) {
        activateScreen(activity, fragment, null, ActivateFlags.NONE, animate);
    }


    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity The Activity for which the related fragment should be activated.
     * @param fragment The SSFragment instance that represent the screen that should be activated.
     */
    public static void activateScreen(SSActivity activity, SSFragment fragment) {
        activateScreen(activity, fragment, null, ActivateFlags.NONE, Animate.NONE);
    }

    /**
     * Activates the specified application screen for the current user.
     *
     * @param activity The Activity for which the related fragment should be activated.
     * @param fragment The SSFragment instance that represent the screen that should be activated.
     * @param args     An optional Bundle object containing arguments that should be passed to the screen.
     */
    public static void activateScreen(SSActivity activity, SSFragment fragment, Bundle args) {
        activateScreen(activity, fragment, args, ActivateFlags.NONE, Animate.NONE);
    }

    /**
     * Pops the top entry off the back stack for the current activity, activating the default screen or finishing the activity when the
     * back stack runs empty.
     *
     * @param activity The Activity whose back stack should be popped.
     */
    public static void popBackStack(final SSActivity activity) {
        Log.i(TAG, "popBackStack");
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        // This is captured before popping, so the check after the pop refers to the screen being
        // left, not the one revealed.
        Fragment fragment = fragmentManager.findFragmentById(R.id.MAIN_content);

        try {
            fragmentManager.popBackStack();
        } catch (Exception e) {
        }
        try {
            // Applies the queued pop now, so the current screen and the entry count read below
            // reflect the state after the pop.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {

        }

        activity.hideKeyboard();
        SSFragment currentScreen = ScreenManager.getCurrentScreen(activity);

        // The action bar stays hidden for full screen flows and while the booster panel is showing
        boolean showActionBar = currentScreen != null && !currentScreen.getClass().equals(CameraScreen.class) && !currentScreen.getClass().equals
                (OnboardIntroScreen.class) && !currentScreen.getClass().equals(SigninScreen.class) && !currentScreen.getClass().equals(
                NewGamePostScreen.class) && !currentScreen.getClass().equals(NewTeamPickScreen.class)
                && (!(activity instanceof MainActivity) || !((MainActivity) activity).isBoosterPanelVisible());

        // Screens in the excluded set are not given the action bar here, and it is not hidden here
        // either.
        if (showActionBar) {
            activity.showActionBar();
        }

        int newBackStackSize = fragmentManager.getBackStackEntryCount();

        // Returning to the splash or intro screen resets the whole task flow. Forcing the size to
        // 0 sends control into the empty-stack handling below.
        if (currentScreen != null && (currentScreen.getClass().equals(SplashScreen.class) || currentScreen.getClass().equals(OnboardIntroScreen.class))) {
            newBackStackSize = 0;
            ScreenManager.tasks.clear();
        } else {
            // Drops every checkpoint whose recorded size is at or above the new back stack size,
            // meaning the user has backed out to or past where that sub task began. For example, a
            // checkpoint recorded at 3 is dropped once the stack falls back to 3. The completion
            // listener of a dropped checkpoint is not called.
            while (ScreenManager.tasks.size() > 0 && ScreenManager.tasks.peek().backStackSize >= newBackStackSize) {
                Log.i(TAG, "popBackStack backed out of a subtask!");
                ScreenManager.tasks.pop();
            }
        }

        // Once the stack is empty, leaving a non-default screen lands on the default screen.
        // Leaving the default screen itself finishes the activity.
        if (newBackStackSize <= 0) {
            if (fragment != null && fragment instanceof SSFragment) {
                if (AppScreen.getAppScreenByClass(((SSFragment) fragment).getClass()) != AppScreen.DEFAULT) {
                    ScreenManager.activateScreen(activity, AppScreen.DEFAULT);
                    return;
                }
            }

            activity.finish();
        }

        new Handler().postDelayed(new Runnable() {

            public void run() {
                activity.userRegistrationChanged();
            }
        }, 1000);


    }

    /**
     * Requests that the back stack for the current activity be emptied until reaching the tag
     *
     * @param activity The Activity for which the back stack should be emptied.
     */
    public static void popBackStackToScreen(final SSActivity activity, AppScreen screen, int count) {
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        for (int i = 0; i < count; i++) {
            // Each call pops back to the most recent entry with this name, including that entry.
            // Repeating it count times removes that many such entries. For example, count 2 pops
            // through the second most recent one. Nothing is popped when count is zero or less.
            fragmentManager.popBackStack(screen.getScreenName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The pops above are only queued until this point. They run in order, so each pop sees the
        // result of the previous one.
        fragmentManager.executePendingTransactions();

        new Handler().postDelayed(new Runnable() {

            public void run() {
                activity.userRegistrationChanged();
            }
        }, 1000);

    }

    // endregion Public Methods

    // endregion Methods
}

//----------------------------------------------------------------------------------------------------------------------
