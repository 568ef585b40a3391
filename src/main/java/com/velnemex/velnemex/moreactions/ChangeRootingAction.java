/*
 * Menu action that opens the change-rooting MoreDialog for one game, whose id setData supplies
 * before the action is listed.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

/**
 * Opens the rooting dialog for the game; nothing opens after it is saved.
 */
public class ChangeRootingAction extends MoreAction {
    /**
     * Stays 0 if setData is never called.
     */
    private int gameId;

    public ChangeRootingAction(Context ctx) {
        super(ctx, R.string.more_change_rooting, R.drawable.more_ic_rooting);
    }

    public void setData(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public void run() {
        showDialog(MoreDialog.newChangeRootingInstance(ctx, gameId, MoreDialog.NEXT_NONE));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only gameId is parcelled; createFromParcel reads it back into an action with a null
        // context, which MoreListAdapter fills in before run.
        dest.writeInt(gameId);
    }

    public static final Creator<ChangeRootingAction> CREATOR = new Creator<ChangeRootingAction>() {
        @Override
        public ChangeRootingAction createFromParcel(Parcel in) {
            ChangeRootingAction action = new ChangeRootingAction(null);
            action.setData(in.readInt());
            return action;
        }

        @Override
        public ChangeRootingAction[] newArray(int size) {
            return new ChangeRootingAction[size];
        }
    };
}
