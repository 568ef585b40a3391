/*
 * Holds a ready-made share text: setData stores it, run passes it unchanged to shareText, and the
 * string is the only value carried through a Parcel.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

/**
 * Shares the game text MoreDialog built ("away @ home" and the game URL).
 */
public class ShareGameAction extends MoreAction {
    private String text;

    public ShareGameAction(Context ctx) {
        super(ctx, R.string.more_share_game, R.drawable.more_ic_share);
    }

    /**
     * The text is neither built nor checked here; a null set here, or read back from the Parcel,
     * reaches shareText as null.
     */
    public void setData(String text) {
        this.text = text;
    }

    @Override
    public void run() {
        shareText(text);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Creator<ShareGameAction> CREATOR = new Creator<ShareGameAction>() {
        @Override
        public ShareGameAction createFromParcel(Parcel in) {
            ShareGameAction action = new ShareGameAction(null);
            action.setData(in.readString());
            return action;
        }

        @Override
        public ShareGameAction[] newArray(int size) {
            return new ShareGameAction[size];
        }
    };
}
