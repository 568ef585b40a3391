/*
 * Shows the SMS recipient list held by mAPI as rows, each with a name and a delete button, and
 * lets the user open ContactsListScreen to add more. The adapter reads that list directly on every
 * getCount and getView call, so removing an entry and calling notifyDataSetChanged is enough to
 * redraw. Each delete button carries its row position as a tag, and onClick removes the recipient
 * at that position.
 */
package com.velnemex.velnemex.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;

import java.util.Map;

public class ContactGroupScreen extends SSFragment implements View.OnClickListener {
    private ListView mListView;
    private LayoutInflater layoutInflater = null;

    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,  container, savedInstanceState);
        // get rootView for fragment 
        View rootView = inflater.inflate(R.layout.contact_group_screen, container, false);
        // get handle on the ListView of the screen 
        mListView = rootView.findViewById(R.id.CC_listView);

        layoutInflater = getActivity().getLayoutInflater();

        // bind the adapter to the ListView 
        final ContactGroupScreen cg = this;
        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // A null recipient list counts as empty, so the list then shows no rows.
                return mAPI.getSmsRecipients() == null ? 0 : mAPI.getSmsRecipients().size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so the tag and listener below are set again on every call to
                // match the row's current position.
                View cell = convertView;

                // using cached View or inflate a new one
                if (cell == null) {
                    cell = layoutInflater.inflate(R.layout.contact_group_cell, null);
                }

                // get handle of the cell Views
                Button deleteButton = cell.findViewById(R.id.CGC_delete);
                if (deleteButton != null) {
                    deleteButton.setTag(position);
                    deleteButton.setOnClickListener(cg);
                }

                TextView contactName = cell.findViewById(R.id.CGC_name);

                // The bounds check skips positions past the end of the list. A null contact or
                // missing name leaves whatever text the reused row already had.
                if (contactName != null && position < mAPI.getSmsRecipients().size()) {
                    Map contact = (Map) mAPI.getSmsRecipients().get(position);

                    if (contact != null) {
                        String name = (String) contact.get("name");
                        if (name != null) {
                            contactName.setText(name);
                        }
                    }
                }

                return cell;
            }
        });

        return rootView;
    }

    @Override
    public void setupActionBar() {
        SSActivity app = getSSActivity();

        // clear the options Menu 
        if (app != null) {
            // The menu is reset before the action title and visibility are set, and
            // invalidateOptionsMenu then asks the activity to rebuild the menu with these values.
            app.resetOptionsMenu();

            app.setActionTitle("Add Contact");
            app.setActionVisible(true);


            app.setActionBarTitle("Recipients");
            app.invalidateOptionsMenu();
        }

    }

    /**
     * The "Add Contact" action first calls startSubTask on the activity, then opens
     * ContactsListScreen.
     */
    @Override
    public void actionButtonClicked(View view) {
        SSActivity app = getSSActivity();
        ScreenManager.startSubTask(app);
        ScreenManager.activateScreen(app, new ContactsListScreen());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * delete button handler here
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Only integer tags, which getView sets on delete buttons, are handled. The recipient at
        // that position is removed and the adapter told to re-read the list, so later rows move up
        // by one.
        if (tag != null && tag instanceof Integer) {
            int position = (int) tag;
            mAPI.removeSMSRecipient(position);
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }
}
