/*
 * Holds one reachable entry of a contact, either a single phone number or an email, and can be
 * passed between screens as a Parcelable. The lookup strings used for filtering are precomputed in
 * the constructor.
 */
package com.velnemex.velnemex.invite;

import android.os.Parcel;
import android.os.Parcelable;

public class InviteContact implements Parcelable{
    public final long id;
    public final String label;
    public final String name;
    public final String initials;
    public final String data;
    public final String dataId;
    public boolean isPhone;
    /**
     * Lowercased, trimmed name and the data with non-alphanumerics removed, both compared against
     * filter text; for example, "+1 (555) 010-9999" becomes "15550109999".
     */
    public String matchName;
    public String matchData;

    /**
     * Create a new InviteContact object.
     * @param label - The text beside the data. (ex: home, mobile)
     * @param data - The data (ex: phone #, email, whatever..)
     * @param isPhone - true if contact is phone # and false is email or other type
     */
    InviteContact(long id, String dataId, String name, String data, String label, String initials, boolean isPhone) {
        this.id = id;
        this.dataId = dataId;
        this.name = name;
        this.data = data;
        this.label = label;
        this.initials = initials;
        this.isPhone = isPhone;
        // name and data must be non-null, since both are trimmed here.
        this.matchName = name.trim().toLowerCase();
        this.matchData = data.trim().replaceAll("[^A-Za-z0-9]", "");
    }

    private InviteContact(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, and isPhone is rebuilt
        // from an int flag.
        this.id = in.readLong();
        this.dataId = in.readString();
        this.name = in.readString();
        this.data = in.readString();
        this.label = in.readString();
        this.initials = in.readString();
        this.isPhone = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // matchName and matchData are not written, so a contact rebuilt from the parcel leaves
        // them null.
        dest.writeLong(id);
        dest.writeString(dataId);
        dest.writeString(name);
        dest.writeString(data);
        dest.writeString(label);
        dest.writeString(initials);
        dest.writeInt(isPhone ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InviteContact> CREATOR = new Parcelable.Creator<InviteContact>() {
        @Override
        public InviteContact createFromParcel(Parcel source) {
            return new InviteContact(source);
        }

        @Override
        public InviteContact[] newArray(int size) {
            return new InviteContact[size];
        }
    };
}
