/*
 * Menu row for one report reason of one game, where the reason is an index into reasons. Its title
 * comes from that array rather than from a string resource, and its tap passes the same index and
 * game id on to the report form.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

/**
 * One reason row; it opens the game report form for that reason. The reason text is both the
 * row's title and the "reason" sent with "games.report".
 */
public class ReportGameReasonAction extends MoreAction {
    public static final String[] reasons = {
            "Wrong score",
            "Wrong teams",
            "Wrong date or time",
            "Duplicate game",
            "Game did not happen",
            "Other",
    };

    /**
     * getTitle throws ArrayIndexOutOfBoundsException for any value outside 0 to reasons.length -
     * 1.
     */
    private int reason;
    private int gameId;

    public ReportGameReasonAction(Context ctx) {
        // Title id 0 is never read because getTitle is overridden, and icon id 0 makes
        // MoreListAdapter hide the icon.
        super(ctx, 0, 0);
    }

    public void setData(int reason, int gameId) {
        this.reason = reason;
        this.gameId = gameId;
    }

    @Override
    public String getTitle(Context context) {
        return reasons[reason];
    }

    @Override
    public void run() {
        showDialog(MoreDialog.newReportGameInstance(ctx, reason, gameId));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reason);
        dest.writeInt(gameId);
    }

    public static final Creator<ReportGameReasonAction> CREATOR = new Creator<ReportGameReasonAction>() {
        @Override
        public ReportGameReasonAction createFromParcel(Parcel in) {
            ReportGameReasonAction action = new ReportGameReasonAction(null);
            // Java evaluates arguments left to right, so the first int read becomes reason,
            // matching the order in which writeToParcel writes them.
            action.setData(in.readInt(), in.readInt());
            return action;
        }

        @Override
        public ReportGameReasonAction[] newArray(int size) {
            return new ReportGameReasonAction[size];
        }
    };
}
