/*
 * Shares a user's profile: setData keeps the id and the username, and run formats them into
 * more_share_profile_template together with the URL that CopyProfileURLAction.profileUrl derives
 * from the id. Both values travel through a Parcel.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

/**
 * Shares "<username> on VelneMex" with the profile URL.
 */
public class ShareProfileAction extends MoreAction {
    private int profileId;
    private String username;

    public ShareProfileAction(Context ctx) {
        super(ctx, R.string.more_share_profile, R.drawable.more_ic_share);
    }

    /**
     * The picture URL is not part of the shared text.
     */
    public void setData(int profileId, String username, String picUrl) {
        this.profileId = profileId;
        this.username = username;
    }

    @Override
    public void run() {
        // The text is formatted each time run is called, using ctx's resources at that moment; the
        // username is the first format argument and the URL is the second.
        shareText(ctx.getString(R.string.more_share_profile_template, username,
                CopyProfileURLAction.profileUrl(profileId)));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(profileId);
        dest.writeString(username);
    }

    public static final Creator<ShareProfileAction> CREATOR = new Creator<ShareProfileAction>() {
        @Override
        public ShareProfileAction createFromParcel(Parcel in) {
            ShareProfileAction action = new ShareProfileAction(null);
            action.setData(in.readInt(), in.readString(), null);
            return action;
        }

        @Override
        public ShareProfileAction[] newArray(int size) {
            return new ShareProfileAction[size];
        }
    };
}
