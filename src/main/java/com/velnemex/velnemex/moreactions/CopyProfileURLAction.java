/*
 * Menu action that builds a profile URL from a user id alone and copies it to the clipboard with a
 * toast.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

public class CopyProfileURLAction extends MoreAction {
    /**
     * The only field this action writes to its parcel.
     */
    private int profileId;

    public CopyProfileURLAction(Context ctx) {
        super(ctx, R.string.more_copy_profile_url, R.drawable.more_ic_copy);
    }

    /**
     * The URL is made from the id alone, like the team URLs; username is not part of it.
     */
    public void setData(int profileId, String username) {
        this.profileId = profileId;
    }

    /**
     * The id is appended as decimal text, so id 42 makes the URL end in "userId=42", and a
     * negative id keeps its minus sign.
     */
    static String profileUrl(int profileId) {
        return "https://velnemex.com/users/?userId=" + profileId;
    }

    @Override
    public void run() {
        copyUrl(profileUrl(profileId));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(profileId);
    }

    public static final Creator<CopyProfileURLAction> CREATOR = new Creator<CopyProfileURLAction>() {
        @Override
        public CopyProfileURLAction createFromParcel(Parcel in) {
            CopyProfileURLAction action = new CopyProfileURLAction(null);
            // The username argument is null here because setData does not use it.
            action.setData(in.readInt(), null);
            return action;
        }

        @Override
        public CopyProfileURLAction[] newArray(int size) {
            return new CopyProfileURLAction[size];
        }
    };
}
