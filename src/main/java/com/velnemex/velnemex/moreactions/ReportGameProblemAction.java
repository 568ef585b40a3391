/*
 * Menu action for one game that opens a second MoreDialog listing each report reason, with every
 * row carrying the reason's index and the same game id.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnemex.velnemex.R;

/**
 * Lists ReportGameReasonAction.reasons in a new MoreDialog, one row per reason.
 */
public class ReportGameProblemAction extends MoreAction {
    /**
     * Copied into each reason row and parcelled on its own.
     */
    private int gameId;

    public ReportGameProblemAction(Context ctx) {
        super(ctx, R.string.more_report_game_problem, R.drawable.more_ic_report);
    }

    public void setData(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public void run() {
        // There is one row per entry in ReportGameReasonAction.reasons. With the six shown, rows 0
        // to 5 map to "Wrong score" through "Other" in array order.
        Parcelable[] rows = new Parcelable[ReportGameReasonAction.reasons.length];
        for (int i = 0; i < rows.length; i++) {
            // Each row gets this action's ctx. Rows read back from the new dialog's arguments get
            // theirs from MoreListAdapter instead.
            ReportGameReasonAction row = new ReportGameReasonAction(ctx);
            row.setData(i, gameId);
            rows[i] = row;
        }
        showDialog(MoreDialog.newInstance(ctx, rows));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gameId);
    }

    public static final Creator<ReportGameProblemAction> CREATOR = new Creator<ReportGameProblemAction>() {
        @Override
        public ReportGameProblemAction createFromParcel(Parcel in) {
            ReportGameProblemAction action = new ReportGameProblemAction(null);
            action.setData(in.readInt());
            return action;
        }

        @Override
        public ReportGameProblemAction[] newArray(int size) {
            return new ReportGameProblemAction[size];
        }
    };
}
