/*
 * Menu action that puts a game URL, given whole through setData, on the clipboard and shows a
 * toast.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

public class CopyGameURLAction extends MoreAction {
    /**
     * Null until setData is called. A restored action gets back exactly what writeToParcel wrote,
     * null included.
     */
    private String url;

    public CopyGameURLAction(Context ctx) {
        super(ctx, R.string.more_copy_game_url, R.drawable.more_ic_copy);
    }

    public void setData(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        // copyUrl needs ctx, which comes from the constructor or, for a restored action, from
        // MoreListAdapter.
        copyUrl(url);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public static final Creator<CopyGameURLAction> CREATOR = new Creator<CopyGameURLAction>() {
        @Override
        public CopyGameURLAction createFromParcel(Parcel in) {
            CopyGameURLAction action = new CopyGameURLAction(null);
            action.setData(in.readString());
            return action;
        }

        @Override
        public CopyGameURLAction[] newArray(int size) {
            return new CopyGameURLAction[size];
        }
    };
}
