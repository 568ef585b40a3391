/*
 * Reporting a user starts here: setData stores the user id, run turns it into one row per report
 * reason, and only the id is written to and read back from a Parcel.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnemex.velnemex.R;

/**
 * Lists ReportUserReasonAction.reasons in a new MoreDialog, one row per reason.
 */
public class ReportUserAction extends MoreAction {
    private int userId;

    public ReportUserAction(Context ctx) {
        super(ctx, R.string.more_report_user, R.drawable.more_ic_report);
    }

    public void setData(int userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        // The array length follows reasons.length, so adding or removing a reason string changes
        // the row count with no edit here.
        Parcelable[] rows = new Parcelable[ReportUserReasonAction.reasons.length];
        for (int i = 0; i < rows.length; i++) {
            ReportUserReasonAction row = new ReportUserReasonAction(ctx);
            // Row i carries index i, which ReportUserReasonAction uses to look up its text; e.g. i
            // = 0 gives "Spam".
            row.setData(i, userId);
            rows[i] = row;
        }
        showDialog(MoreDialog.newInstance(ctx, rows));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
    }

    public static final Creator<ReportUserAction> CREATOR = new Creator<ReportUserAction>() {
        @Override
        public ReportUserAction createFromParcel(Parcel in) {
            ReportUserAction action = new ReportUserAction(null);
            action.setData(in.readInt());
            return action;
        }

        @Override
        public ReportUserAction[] newArray(int size) {
            return new ReportUserAction[size];
        }
    };
}
