/*
 * Menu action that puts a post URL, supplied complete by setData, on the clipboard and shows a
 * toast.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

public class CopyPostURLAction extends MoreAction {
    /**
     * Unset until setData. writeString and readString carry it through the parcel, and a null
     * value comes back as null.
     */
    private String url;

    public CopyPostURLAction(Context ctx) {
        super(ctx, R.string.more_copy_post_url, R.drawable.more_ic_copy);
    }

    public void setData(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        // Relies on ctx being set, either by the caller's constructor argument or by
        // MoreListAdapter when restored.
        copyUrl(url);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public static final Creator<CopyPostURLAction> CREATOR = new Creator<CopyPostURLAction>() {
        @Override
        public CopyPostURLAction createFromParcel(Parcel in) {
            CopyPostURLAction action = new CopyPostURLAction(null);
            action.setData(in.readString());
            return action;
        }

        @Override
        public CopyPostURLAction[] newArray(int size) {
            return new CopyPostURLAction[size];
        }
    };
}
