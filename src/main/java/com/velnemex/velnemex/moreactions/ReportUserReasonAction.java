/*
 * One reason row: setData records an index into reasons and the reported user, getTitle reads the
 * text at that index, and run opens the report form with both values. The two ints are written to
 * a Parcel in the same order createFromParcel reads them back.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

/**
 * One reason row; it opens the user report form for that reason. The reason text is both the
 * row's title and the "reason" sent with "users.report".
 */
public class ReportUserReasonAction extends MoreAction {
    /**
     * Order matters: each row stores a position in this array, not the text, so reordering entries
     * changes which reason a parcelled row points at.
     */
    public static final String[] reasons = {
            "Spam",
            "Abusive or hateful posts",
            "Inappropriate photos or videos",
            "Pretending to be someone else",
            "Other",
    };

    private int reason;
    private int userId;

    public ReportUserReasonAction(Context ctx) {
        super(ctx, 0, 0);
    }

    public void setData(int reason, int userId) {
        this.reason = reason;
        this.userId = userId;
    }

    @Override
    public String getTitle(Context context) {
        // An index outside 0 to reasons.length - 1 throws ArrayIndexOutOfBoundsException here.
        return reasons[reason];
    }

    @Override
    public void run() {
        showDialog(MoreDialog.newReportUserInstance(ctx, reason, userId));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reason);
        dest.writeInt(userId);
    }

    public static final Creator<ReportUserReasonAction> CREATOR = new Creator<ReportUserReasonAction>() {
        @Override
        public ReportUserReasonAction createFromParcel(Parcel in) {
            ReportUserReasonAction action = new ReportUserReasonAction(null);
            action.setData(in.readInt(), in.readInt());
            return action;
        }

        @Override
        public ReportUserReasonAction[] newArray(int size) {
            return new ReportUserReasonAction[size];
        }
    };
}
