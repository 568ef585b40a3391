/*
 * Opens three of the app's dialog flows on a fresh TestSSActivity and checks what they show. The
 * flows are the Twitter account chooser, the Facebook post-location list, and the report form
 * followed by its "report sent" dialog. Fragment dialogs are found by tag after the main looper
 * runs; the material dialog is taken from Robolectric's record of the latest dialog shown.
 */
package com.velnemex.velnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velnemex.velnemex.adapters.TestSSActivity;
import com.velnemex.velnemex.moreactions.MoreDialog;
import com.velnemex.velnemex.moreactions.ReportUserReasonAction;
import com.velnemex.velnemex.util.FacebookHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app's own dialogs open with their views, from the code that opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class DialogsTest {
    private TestSSActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TestSSActivity.class).setup().get();
    }

    /**
     * DialogFragment show and dismiss commit their fragment transactions asynchronously, so the
     * main looper is idled first. findFragmentByTag then returns null once the dialog is gone,
     * which the cancel and close checks rely on.
     */
    private DialogFragment shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** No saved Twitter account: the chooser lists the add row and the cancel row, and cancel closes it. */
    @Test
    public void twitterChooserListsTheAddRowAndCancelCloses() {
        activity.getApp().getApi().getSocialAPI().showTwitterChooser(activity, new Bundle(), null, null);
        DialogFragment chooser = shown("twitterChooser");
        ListView list = (ListView) chooser.getView().findViewById(R.id.CHOOSER_listView);
        // With no saved account the adapter holds only the add row at position 0 and the cancel
        // row at position 1.
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView inflates a new row, used here only to read its title.
        TextView add = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.CHOOSERCELL_title);
        assertEquals("Add Twitter Account", add.getText().toString());

        list.getAdapter().getView(1, null, list).findViewById(R.id.CHOOSERCELL_cancel).performClick();
        assertNull(shown("twitterChooser"));
    }

    /** With no Facebook token saved, "where to post" offers only adding an account (a material-dialogs list). */
    @Test
    public void facebookPostLocationOffersAddingAnAccount() {
        FacebookHelper.getInstance().clear(activity); // another test may have signed in with Facebook
        // The callback does nothing, since only the dialog it opens is checked.
        FacebookHelper.getInstance().choosePostLocation(activity, (id, token, fromAccessToken) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // This list is a plain Dialog, not a fragment, so it is fetched from Robolectric's latest
        // shown dialog rather than by tag.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        assertEquals(1, ((MaterialDialog) dialog).getItems().size());
        assertEquals("Add Facebook Account", ((MaterialDialog) dialog).getItems().get(0).toString());
    }

    /** A report reason opens the report form; the "report sent" dialog closes from its button. */
    @Test
    public void reportFormAndReportDoneShow() {
        ReportUserReasonAction reason = new ReportUserReasonAction(activity);
        reason.setData(1, 102);
        reason.run();
        // run shows the form as a MoreDialog under the "more_dialog" tag. The casts on the lookups
        // below throw ClassCastException if a view has another type.
        MoreDialog form = (MoreDialog) shown("more_dialog");
        assertNotNull((EditText) form.getView().findViewById(R.id.report_note));
        assertNotNull((Button) form.getView().findViewById(R.id.report_button));
        form.dismiss();

        // The done dialog is shown directly through its factory under the tag "done", separately
        // from the form above.
        MoreDialog.newReportDoneInstance(activity).show(activity.getSupportFragmentManager(), "done");
        shown("done").getView().findViewById(R.id.close_button_big).performClick();
        assertNull(shown("done"));
    }
}
