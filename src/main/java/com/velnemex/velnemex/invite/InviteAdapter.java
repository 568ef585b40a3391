/*
 * Backs the contact list view and holds three lists: every loaded contact, the subset that matches
 * the current filter, and the subset the user has checked. The loader appends contacts with
 * addContacts, which re-applies the current filter and schedules a redraw. The activity calls
 * filter as the user types. getView binds a row from the filtered subset, restores its check state
 * from the selection, and on each check change updates the selection and tells the
 * ContactChangeListener. Rows show the contact photo when one exists and the initials otherwise.
 */
package com.velnemex.velnemex.invite;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.widgets.ContactInitials;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

class InviteAdapter extends BaseAdapter {
    /**
     * getView casts this to Activity to inflate rows, while addContacts schedules a redraw only
     * when it is one.
     */
    private final Context context;

    /**
     * All loaded contacts; filteredContactsList holds what the list shows, and rows are looked up
     * by position in it.
     */
    private final InviteList contactsList;
    private final InviteList filteredContactsList;
    private final InviteList selectedContactsList;

    private ContactChangeListener contactChangeListener;
    /**
     * Lowercased, trimmed filter text in effect, or empty for none; it is re-applied whenever new
     * contacts arrive.
     */
    private String filterContactName;
    public static class ViewHolder {
        TextView nameView;
        TextView labelView;
        TextView dataView;
        CheckBox chkContact;
        ImageView contactPhoto;
        ContactInitials contactInitials;
    }

    InviteAdapter(Context context, InviteList list) {
        this.context = context;
        this.contactsList = list;
        this.filteredContactsList = new InviteList();
        this.selectedContactsList = new InviteList();
        this.filterContactName = "";
    }

    public void setContactChangeListener(ContactChangeListener contactChangeListener) {
        this.contactChangeListener = contactChangeListener;
    }

    /* match data is populated with all data with non-alphanumeric characters removed */
    public void filter(final String strName) {
        // Rebuilds the filtered list from scratch on every call. A contact matches when its
        // lowercased name contains the text, or when its matchData contains the text with all
        // non-alphanumerics removed. For "(555) 12" the second test looks for "55512", which "+1
        // 555-123-4567", stored as "15551234567", contains. Text made only of punctuation strips
        // to an empty string, which every contact's matchData contains.
        String name = strName.toLowerCase().trim();
        filteredContactsList.inviteArrayList.clear();

        if (name.isEmpty() || name.length() < 1) {
            filteredContactsList.inviteArrayList.addAll(contactsList.inviteArrayList);
            filterContactName = "";
        } else {
            filterContactName = name;

            for (int i = 0; i < contactsList.inviteArrayList.size(); i++) {
                if (contactsList.inviteArrayList.get(i).matchName.contains(filterContactName)) {
                    filteredContactsList.addContact(contactsList.inviteArrayList.get(i));
                } else {
                    String alphanumeric = filterContactName.replaceAll("[^A-Za-z0-9]", "");
                    if (contactsList.inviteArrayList.get(i).matchData.contains(alphanumeric)) {
                        filteredContactsList.addContact(contactsList.inviteArrayList.get(i));
                    }
                }
            }
        }
    }

    public void addContacts(ArrayList<InviteContact> contacts) {
        // Filtering straight after the append means new contacts appear only if they match the
        // text already typed.
        contactsList.inviteArrayList.addAll(contacts);
        filter(filterContactName);

        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getCount() {
        return filteredContactsList.getCount();
    }

    @Override
    public InviteContact getItem(int i) {
        return filteredContactsList.inviteArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids come from dataId, the provider row id of the phone or email entry, rather than
        // from the row position.
        return Long.parseLong(getItem(i).dataId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.invite_contact_item, parent, false);

            holder = new ViewHolder();
            holder.chkContact = (CheckBox) convertView.findViewById(R.id.chk_contact);
            holder.nameView = (TextView) convertView.findViewById(R.id.name_view);
            holder.labelView = (TextView) convertView.findViewById(R.id.label_view);
            holder.dataView = (TextView) convertView.findViewById(R.id.data_view);
            holder.contactPhoto = (ImageView) convertView.findViewById(R.id.contact_photo);
            holder.contactInitials = (ContactInitials) convertView.findViewById(R.id.contact_intitials);

            final LinearLayout topLevel = (LinearLayout) convertView.findViewById(R.id.top_level);
            final CheckBox chkContact = holder.chkContact;
            // Tapping anywhere on the row toggles the checkbox, which in turn fires the
            // check-change listener set below.
            topLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chkContact.setChecked(!chkContact.isChecked());
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final InviteContact inviteContact = filteredContactsList.inviteArrayList.get(position);

        String name = inviteContact.name != null ? inviteContact.name : "";
        holder.nameView.setText(name);
        // the label is shown in lowercase
        String label = inviteContact.label != null ? inviteContact.label : "";
        holder.labelView.setText(label.toLowerCase());
        String data = inviteContact.data != null ? inviteContact.data : "";
        holder.dataView.setText(data);
        // The checkbox id carries the dataId so the listener can find its contact in the filtered
        // list; dataId must therefore parse as an int.
        holder.chkContact.setId(Integer.parseInt(inviteContact.dataId));
        // On a recycled row the previous listener is detached first, so setting the state fires
        // nothing.
        holder.chkContact.setOnCheckedChangeListener(null);
        holder.chkContact.setChecked(alreadySelected(inviteContact));
        holder.chkContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSelected) {
                // The contact is looked up by the checkbox id rather than captured from the row,
                // and the lookup gives null if the contact is no longer in the filtered list.
                InviteContact contact = filteredContactsList.getContact(compoundButton.getId());

                // The alreadySelected check keeps a contact from entering the selection twice.
                // Unchecking removes the contact and reports the removal even if it was not
                // selected.
                if (contact != null && isSelected && !alreadySelected(contact)) {
                    selectedContactsList.addContact(contact);

                    if (contactChangeListener != null)
                        contactChangeListener.onContactAdded(contact);
                } else if (contact != null && !isSelected ) {
                    selectedContactsList.removeContact(contact);

                    if (contactChangeListener != null)
                        contactChangeListener.onContactRemoved(contact);
                }
            }
        });

        // The photo is read from the contacts provider each time a row is bound; when there is no
        // photo, the initials view takes its place.
        Bitmap photo = getContactPhoto(inviteContact.id);

        if (photo == null) {
            holder.contactPhoto.setVisibility(View.GONE);
            holder.contactInitials.setVisibility(View.VISIBLE);
            String intials = inviteContact.initials != null ? inviteContact.initials : "";
            holder.contactInitials.setInitials(intials);
        } else {
            holder.contactPhoto.setVisibility(View.VISIBLE);
            holder.contactInitials.setVisibility(View.GONE);
            holder.contactPhoto.setImageBitmap(photo);
        }

        return convertView;
    }

    private Bitmap getContactPhoto(long id) {
        // Reads the PHOTO blob from the contact's photo sub-path. Null is returned when the query
        // gives no cursor, no row or no blob, and an opened cursor is always closed.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private boolean alreadySelected(InviteContact contact) {
        // Selection is decided by dataId, not by object identity, so a different InviteContact
        // with the same dataId also counts as selected.
        return selectedContactsList.getContact(Integer.parseInt(contact.dataId)) != null;
    }
}
