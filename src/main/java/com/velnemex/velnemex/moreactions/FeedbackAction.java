/*
 * Menu action that opens a chooser of email apps, with the feedback address and a fixed subject
 * already filled in.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.velnemex.velnemex.R;

/**
 * Opens an email chooser addressed to the feedback mailbox.
 */
public class FeedbackAction extends MoreAction {
    public FeedbackAction(Context ctx) {
        super(ctx, R.string.more_feedback, R.drawable.more_ic_feedback);
    }

    @Override
    public void run() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@velnemex.com"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "VelneMex Feedback");
        // ACTION_SENDTO with a mailto URI offers only apps that handle that scheme. ctx must
        // already be set, from the constructor or from MoreListAdapter.
        ctx.startActivity(Intent.createChooser(intent, "Send Email..."));
    }

    public static final Creator<FeedbackAction> CREATOR = new Creator<FeedbackAction>() {
        @Override
        public FeedbackAction createFromParcel(Parcel in) {
            // The base writeToParcel writes nothing, so nothing is read here and the action comes
            // back with only a null context.
            return new FeedbackAction(null);
        }

        @Override
        public FeedbackAction[] newArray(int size) {
            return new FeedbackAction[size];
        }
    };
}
