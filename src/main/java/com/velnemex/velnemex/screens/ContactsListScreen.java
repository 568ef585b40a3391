package com.velnemex.velnemex.screens;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;

/*
 * Presents a list of contact entries from the android Contacts database.
 * Applies a search filter that allows users to quickly find entries from
 * their contacts database so it can be used as a phone number source.
 *
 * Uses ContactsContract.CommonDataKinds.Phone.CONTENT_URI to get a list of
 * contacts with phone numbers.
 *
 */
public class ContactsListScreen extends SSFragment implements
        SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private SimpleCursorAdapter mCursorAdapter;
    // Arrays used by the cursor adaptor to specify the columns we want rendered from the cursor
    // and the view ids that the data in those columns should be rendered in.
    private static final String[] FROM_COLUMNS = {
            ContactsContract.Data.DISPLAY_NAME
    };
    private static final int[] TO_IDS = {
            R.id.CLC_layout
    };
    // The columns we will request from our cursor query to the Contacts database
    private static final String[] PROJECTION =
            {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE
            };
    private ListView mListView;
    private String mSearchString = "";
    /**
     * A single reused array. onCreateLoader rewrites its only element before each query, so it
     * always carries the current search text.
     */
    private final String[] mSelectionArgs = { "" };

    @Override
    public void setupActionBar() {
        SSActivity activity = this.getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();
            // This screen is passed as the search listener, so its onQueryTextChange reloads the
            // list as the user types.
            activity.setSearchVisible(true);
            activity.setActionBarTitle("Choose Contact");
            activity.setExpandSearch(true);
            activity.setSearchListener(this);
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Called by the system to have us build a visual representation of this fragment
     * Inflates the view and sets up an OnItemClickListener on the ListView.
     * Defines and sets up a cursor adapter to bind values to the data columns.
     * Sets up a ViewBinder which transforms data from the cursor row before placing it into
     * a row view before the view is rendered.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return returns a completed view with data ready to be displayed
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container.
        View root = inflater.inflate(R.layout.contacts_list_screen, container, false);

        // Assign our list view and set a click listener on it to parse data returned in the view
        mListView = (ListView) root.findViewById(R.id.CL_listView);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemSelectedListener(this);

        // Create our cursor adaptor class which is responsible for binding the raw data from our
        // cursor row to a view that will be rendered on the screen.
        // The adaptor is given a single column to render:
        //  ContactsContract.Data.DISPLAY_NAME
        mCursorAdapter = new SimpleCursorAdapter(
                this.getActivity(),                           // The application's Context object
                R.layout.contacts_list_cell,                  // A layout for each row in the Listview
                null,                                         // No cursor -- we make it later
                FROM_COLUMNS,                                 // Specifies the columns of the cursor we want to render to views
                TO_IDS,                                       // Specifies which views should receive data in those columns
                0                                             // no flags need to be set
        );

        // A view binder allows us to conditionally bind data from our cursor row to a view.
        // In our case we only put data in the name field if we have a name, same with numbers.
        mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int col)
            {
                String numString = null;
                String typeString = null;
                String name = null;

                // If a lookup throws part-way, values read before it are kept and the rest stay
                // null. The row is still bound with whatever was read.
                try {
                    // For Phone rows, DATA1 is the NUMBER column and DATA2 is the TYPE column.
                    // Both are in PROJECTION.
                    Integer colPos = cursor.getColumnIndex(ContactsContract.Data.DATA1);
                    numString = cursor.getString(colPos);
                    colPos = cursor.getColumnIndex(ContactsContract.Data.DATA2);
                    Integer typeID = cursor.getInt(colPos);
                    typeString =
                            (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    getActivity().getResources(), typeID, "");
                    colPos  = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    name = cursor.getString(colPos);
                } catch (Exception e) {
                }

                TextView  nameView = (TextView) view.findViewById(R.id.CLC_name);
                // A null value leaves the view untouched, so a recycled row keeps the text it last
                // showed.
                if (nameView != null && name != null) {
                    nameView.setText(name);
                }

                TextView numberView = (TextView) view.findViewById(R.id.CLC_num);
                if (numberView != null && numString != null) {
                    // The label is prefixed only when one was found. For example, "Mobile" plus
                    // "5551234" shows "Mobile 5551234".
                    String topString = typeString != null ? typeString + " " : "";
                    topString += numString;
                    numberView.setText(topString);
                }

                // Returning true tells the adapter this row is bound. The default copy of
                // DISPLAY_NAME into CLC_layout is skipped, and CLC_name and CLC_num are filled
                // instead.
                return true;
            }
        });

        mListView.setAdapter(mCursorAdapter);
        // Loader id 0 must match the id in restartLoader. If a loader with this id already exists,
        // initLoader reuses it and does not call onCreateLoader again.
        getLoaderManager().initLoader(0, null, this);

        return root;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit: " + query);

        // Returning false leaves the default submit handling to the SearchView. Filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The field is stored first because restartLoader calls onCreateLoader, which reads
        // mSearchString.
        mSearchString = newText;
        // restartLoader discards the old query. initLoader would return the existing loader and
        // ignore the new text.
        getLoaderManager().restartLoader(0, null, this);

        return false;
    }

    /**
     * Reads the number and display name of the clicked contact, adds them as an SMS
     * recipient and ends the current sub task.
     * @param parent
     * @param view
     * @param i
     * @param id
     */
    public void onItemClick(
            AdapterView<?> parent,  // The AdapterView where the click happened
            View view,              // The view within the AdapterView that was clicked
            int i,                  // The position of the view in the adapter
            long id						// The row id of the item that was clicked
    ) {
        Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
        // The adapter maps list positions one-to-one onto cursor rows, so the click position is
        // also the cursor row.
        cursor.moveToPosition(i);
        int colPos = 0;
        String number = null;
        String name = null;

            try {
                colPos = cursor.getColumnIndex(ContactsContract.Data.DATA1);
                number = cursor.getString(colPos);
                colPos  = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                name = cursor.getString(colPos);
            } catch (Exception e) {
            }

        // Name or number can be null if a column lookup failed. They are passed on unchanged.
        mAPI.addSMSRecipient(name, number);
        // Closes this screen once the recipient has been added.
        ScreenManager.endSubTask(getSSActivity());
    }

    /**
     * onItemSelected and onNothingSelected are required methods to implement the
     * AdapterView.OnItemSelectedListener interface, but they are not currently used
     * by this class.
     * @param parent
     * @param view
     * @param pos
     * @param id
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    /**
     * Not used by this class.
     * @see android.widget.AdapterView.OnItemSelectedListener
     * @param parent
     */
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * No instance state is saved by this screen.
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) { }

    /**
     * onCreateLoader is required implementation for the LoaderCallbacks interface. It creates and
     * returns a cursorLoader that will be responsible for loading a cursor with query results
     * asynchronously. This calls out to a background thread so database operations are
     * non-blocking and won't tie up the UI.
     * @param arg0
     * @param arg1
     * @return
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Wraps the text for a substring LIKE match. For example, "ann" becomes "%ann%" and
        // matches "Joanne". An empty search gives "%%", which matches every non-null name.
        mSelectionArgs[0] = "%" + mSearchString + "%";
        return new CursorLoader(
                getActivity(),                                      // The Activity context in which to carry out the query
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // The content URI of the phone numbers table
                PROJECTION,                                         // Our desired list of columns
                "has_phone_number=1 AND " +						    // Selection criteria
                        "in_visible_group =1 AND " +                // Criteria: Select only individuals that we will allow to be seen on the device.
                        ContactsContract.Data.DISPLAY_NAME + " LIKE ?",  // Criteria: Select only contacts whose name contains the search string
                mSelectionArgs,                                     // Selection criteria arguments
                // sort order - ascending by display name
                "display_name COLLATE LOCALIZED ASC"
        );
    }

    /**
     * onLoadFinished is responsible for setting the cursor on our adaptor when the loader has
     * completed cursor load.
     * @param arg0
     * @param cursor - reference to the new cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // swapCursor does not close the old cursor, because the loader owns and closes the cursors
        // it delivers.
        mCursorAdapter.swapCursor(cursor);
    }

    /**
     * onLoaderReset is called if our loader is reset. In this case we remove the cursor
     * from our cursorAdapter.
     * @param arg0
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Delete the reference to the existing Cursor
        mCursorAdapter.swapCursor(null);
    }
}
