/*
 * Drives MoreDialog inside a Robolectric activity. Each test builds one or more actions, shows
 * them through show(), taps a row through tap() and then checks what the action left behind: the
 * clipboard, the started intent, or the fragment now registered under the dialog's tag. show() and
 * tap() both idle the main looper, so fragment transactions and click handlers have run before
 * anything is asserted. One test first sends the actions through a parcelled Bundle, so an action
 * rebuilt from saved arguments is the one that runs.
 */
package com.velnemex.velnemex.moreactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.adapters.TestSSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MoreDialog rows: a tap closes the dialog and runs the action; share, copy and the report-reason flow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class MoreActionsTest {
    /**
     * Only ever compared against clipboard and intent contents.
     */
    private static final String URL = "https://velnemex.com/games/?gameId=7";
    private TestSSActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // commit the dialog in show().
        activity = Robolectric.buildActivity(TestSSActivity.class).setup().get();
    }

    /**
     * The context goes straight to newInstance; passing null models a dialog rebuilt from saved
     * state, which then has to act through the activity it is shown in.
     */
    private MoreDialog show(Context ctx, Parcelable... actions) {
        MoreDialog dialog = MoreDialog.newInstance(ctx, actions);
        dialog.show(activity.getSupportFragmentManager(), "more_dialog");
        // Drains the pending show transaction so getView() is non-null by the time tap() runs.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Binds row `position` of the dialog's list, taps it and returns its title. */
    private String tap(MoreDialog dialog, int position) {
        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.action_list);
        MoreListAdapter adapter = (MoreListAdapter) list.getAdapter();
        // Builds a detached row rather than reading a child of the laid-out list, so the test does
        // not depend on the RecyclerView having measured and attached its children.
        MoreListAdapter.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(row, position);
        // The title is read before the click because the click dismisses the dialog.
        String title = ((TextView) row.itemView.findViewById(R.id.more_action_title)).getText().toString();
        row.itemView.performClick();
        // Lets the dismissal, and any dialog the action opens in its place, be committed before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    private String clipboardText() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // If nothing was copied, getPrimaryClip() returns null and this throws, so the test fails
        // instead of comparing an empty value.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void tappedRowRunsItsActionAndClosesTheDialog() {
        CopyGameURLAction copy = new CopyGameURLAction(activity);
        copy.setData(URL);
        MoreDialog dialog = show(activity, copy);

        assertEquals("Copy Game URL", tap(dialog, 0));
        assertEquals(URL, clipboardText());
        // isAdded() being false shows the click dismissed the dialog as well as running the
        // action.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void rowReadBackFromSavedArgumentsRunsOnTheDialogsActivity() {
        CopyPostURLAction copy = new CopyPostURLAction(activity);
        copy.setData(URL);
        Bundle saved = new Bundle();
        saved.putParcelableArray("actions", new Parcelable[]{copy});
        // Writing the Bundle to a Parcel and reading it back makes the restored action a new
        // object built from parcelled data rather than the instance created above.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader lets the Bundle unparcel the app's action classes.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // a rebuilt dialog has no context of its own
        tap(show(null, restored.getParcelableArray("actions")), 0);
        assertEquals(URL, clipboardText());
    }

    @Test
    public void sharePostOpensASendChooserWithTheText() {
        SharePostAction share = new SharePostAction(activity);
        share.setData("Ann: what a goal " + URL);
        // run() is called directly, with no dialog, so the intent it starts is the next one the
        // shadow activity recorded.
        share.run();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, which is where the shared text
        // is checked.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Ann: what a goal " + URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportProblemListsTheReasonsAndAReasonOpensTheReportForm() {
        ReportGameProblemAction problem = new ReportGameProblemAction(activity);
        problem.setData(7);
        // The problem action is the only row; tapping it replaces the dialog with one listing the
        // reasons under the same tag.
        tap(show(activity, problem), 0);

        // The same tag now finds the reasons dialog, because the problem dialog was dismissed on
        // the tap.
        MoreDialog reasons = (MoreDialog) activity.getSupportFragmentManager().findFragmentByTag("more_dialog");
        assertEquals(ReportGameReasonAction.reasons.length, reasons.getArguments().getParcelableArray("actions").length);
        // Using position 2 ties the tapped row's title to the reason index that the form later
        // carries.
        assertEquals(ReportGameReasonAction.reasons[2], tap(reasons, 2));

        MoreDialog form = (MoreDialog) activity.getSupportFragmentManager().findFragmentByTag("more_dialog");
        // The form is also a MoreDialog, set up only through arguments: the game id from
        // setData(7) and the reason position 2 are passed on through both dialogs.
        assertTrue(form.getArguments().getBoolean("is_game_report"));
        assertEquals(7, form.getArguments().getInt("game_id"));
        assertEquals(2, form.getArguments().getInt("reason"));
    }
}
