/*
 * A menu action whose only state is a finished share string: run forwards it to shareText as it
 * is, and writeToParcel and CREATOR carry that one string.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

/**
 * Shares the post text the caller built from share_gamepost_template.
 */
public class SharePostAction extends MoreAction {
    private String text;

    public SharePostAction(Context ctx) {
        super(ctx, R.string.more_share_post, R.drawable.more_ic_share);
    }

    public void setData(String text) {
        this.text = text;
    }

    /**
     * No formatting happens when sharing, so what the caller passed to setData is exactly what is
     * shared; a null written by writeString comes back as null from readString.
     */
    @Override
    public void run() {
        shareText(text);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Creator<SharePostAction> CREATOR = new Creator<SharePostAction>() {
        @Override
        public SharePostAction createFromParcel(Parcel in) {
            SharePostAction action = new SharePostAction(null);
            action.setData(in.readString());
            return action;
        }

        @Override
        public SharePostAction[] newArray(int size) {
            return new SharePostAction[size];
        }
    };
}
