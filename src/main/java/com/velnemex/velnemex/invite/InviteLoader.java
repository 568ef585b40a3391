/*
 * Reads the device contacts on a background thread and turns each phone number, plus the first
 * email of a contact, into an InviteContact. Entries collect in tempContactHolder, and
 * publishProgress is called once per contact. The UI-thread progress callback hands the batch to
 * the adapter once it holds at least 100 entries and updates the progress text. onPostExecute
 * hands over whatever remains and hides the progress text. The holder is shared between the two
 * threads, so every add and hand-over synchronizes on it.
 */
package com.velnemex.velnemex.invite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

class InviteLoader extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final InviteAdapter contactsListAdapter;
    /**
     * Entries loaded but not yet handed to the adapter; they are filled on the background thread
     * and drained on the UI thread.
     */
    private final ArrayList<InviteContact> tempContactHolder;
    /**
     * loadedContactsCount counts entries, phones plus emails, while totalContactsCount counts the
     * contacts returned by the main query.
     */
    private int loadedContactsCount;
    private int totalContactsCount;
    /**
     * Set by the activity before execute; when it stays null, no progress is shown.
     */
    TextView txtProgress;

    InviteLoader(Context c, InviteAdapter adapter) {
        this.context = c;
        this.contactsListAdapter = adapter;
        this.tempContactHolder = new ArrayList<InviteContact>();
        this.loadedContactsCount = 0;
        this.totalContactsCount = 0;
        this.txtProgress = null;
    }

    @Override
    protected Void doInBackground(String... filter) {
        // Only the first argument is used. A non-empty value narrows the query with LIKE, so "ann"
        // becomes the pattern "%ann%".
        String contactFilter = filter[0].toLowerCase();
        ContentResolver cr = this.context.getContentResolver();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] fields = new String[]{
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER
        };

        String where = null;
        String[] whereArgs = null;
        String sort = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
        Cursor cursor = null;

        if (contactFilter.length() > 0) {
            where = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            whereArgs = new String[]{"%" + contactFilter + "%"};

            cursor = cr.query(uri, fields, where, whereArgs, sort);
        } else {
            cursor = cr.query(uri, fields, null, null, sort);
        }

        // A null cursor counts as zero contacts and skips the loop.
        totalContactsCount = cursor != null ? cursor.getCount() : 0;

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // name
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                long nameId = Long.parseLong(contactId);
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // attempt to retrieve the given and family names of the contact
                // for the initials
                String contactInitials = "";
                // Takes the first structured-name row, ordered by given name, and builds initials
                // from the first letters of the given and family names. "Ann" and "Lee" give "AL",
                // and a missing part is skipped.
                String SELECT_NAMES = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                String[] selectionNameArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId};
                String SORT_NAMES = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
                Cursor curName = cr.query(ContactsContract.Data.CONTENT_URI, null, SELECT_NAMES, selectionNameArgs, SORT_NAMES);

                if (curName != null && curName.moveToFirst()) {
                    String nameColumn = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
                    String firstName = curName.getString(curName.getColumnIndex(nameColumn));
                    if (!TextUtils.isEmpty(firstName) && firstName.length() > 0)
                        contactInitials += firstName.charAt(0);

                    nameColumn = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
                    String familyName = curName.getString(curName.getColumnIndex(nameColumn));
                    if (!TextUtils.isEmpty(familyName) && familyName.length() > 0)
                        contactInitials += familyName.charAt(0);
                }

                if (curName != null)
                    curName.close();

                // phone
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String phoneNo = "";
                String phoneType = "";
                String phoneId = "";
                // HAS_PHONE_NUMBER is parsed as an int, and phone entries are made only for
                // contacts with a non-empty display name.
                if (Integer.parseInt(hasPhone) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {contactId}, null);

                    if (!TextUtils.isEmpty(name) && pCur != null && pCur.getCount() > 0) {
                        while (pCur.moveToNext()) {
                            // Each phone row becomes its own entry, with the phone row id as its
                            // dataId.
                            phoneId = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            String label = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            int phoneTypeId = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            // getTypeLabel yields the localized type name, or the custom label
                            // when the type is custom.
                            phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneTypeId, label);

                            phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            synchronized (tempContactHolder) {
                                tempContactHolder.add(new InviteContact(nameId, phoneId, name, phoneNo, phoneType, contactInitials, true));
                            }

                            loadedContactsCount++;
                        }
                    }

                    if (pCur != null)
                        pCur.close();
                }

                // email
                String emailId = "";
                String email = "";
                Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                String emailLabel = "email";

                // Only the first email row is used, labelled "email", and only when its address is
                // non-empty.
                if (emailCursor != null && emailCursor.moveToFirst()) {
                    emailId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
                    email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));

                    if (!TextUtils.isEmpty(email)) {
                        synchronized (tempContactHolder) {
                            tempContactHolder.add(new InviteContact(nameId, emailId, name, email, emailLabel, contactInitials, false));
                        }
                        loadedContactsCount++;
                    }
                }

                if (emailCursor != null)
                    emailCursor.close();

                // Called once per contact, whether or not the contact produced any entries.
                publishProgress();
            }

        }

        if (cursor != null)
            cursor.close();

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // the contacts list (via adapter) is only refreshed in chunks of 100 contacts
        if (tempContactHolder.size() >= 100) {
            synchronized (tempContactHolder) {
                // addContacts copies the entries into the adapter's own list, so clearing the
                // holder right after does not empty the adapter.
                contactsListAdapter.addContacts(tempContactHolder);
                tempContactHolder.clear();
            }

            if (txtProgress != null) {
                txtProgress.setVisibility(View.VISIBLE);
                String msg = "Loading...(" + String.valueOf(loadedContactsCount) + "/" + String.valueOf(totalContactsCount) + ")";
                txtProgress.setText(msg);
            }
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        // Hands over the final partial batch, which may be empty.
        contactsListAdapter.addContacts(tempContactHolder);
        tempContactHolder.clear();

        if (txtProgress != null) {
            txtProgress.setText("");
            txtProgress.setVisibility(View.GONE);
        }
    }
}
