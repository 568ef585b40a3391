/*
 * Shows a filterable, checkable list of the device's contacts and forwards the checked entries to
 * InviteMessageActivity. On create it reads the invite extras, wires an InviteAdapter to the list
 * view and starts an InviteLoader, asking for contacts permission first when it is not held. The
 * adapter reports each check change through a ContactChangeListener, which keeps inviteContactList
 * in step and enables Next only while that list holds at least one entry. Typing in the filter
 * field re-filters the adapter after a 500 ms pause. The loader is cancelled when the screen is
 * destroyed.
 */
package com.velnemex.velnemex.invite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnemex.velnemex.R;

public class InviteActivity extends AppCompatActivity {
    public static final int RESULT_BACK = 2050;
    /**
     * Intent extra keys: the selected list travels under SELECTED_CONTACT_TOKEN, and the type,
     * home, away and username values are passed on under the same keys they arrived with.
     */
    public static final String SELECTED_CONTACT_TOKEN = "selectedContacts";
    public static final String INVITE_TYPE_TOKEN = "inviteType";
    public static final String INVITE_TYPE_GAME = "game";
    public static final String INVITE_TYPE_TEAM = "team";
    public static final String INVITE_TYPE_GENERIC = "generic";
    public static final String INVITE_HOME_TOKEN = "inviteHome";
    public static final String INVITE_AWAY_TOKEN = "inviteAway";
    public static final String INVITE_USERNAME_TOKEN = "inviteUsername";
    public static final int INVITE_LIST_REQUEST = 2048;
    private final String TAG = "InviteActivity";
    /**
     * Request code for the message screen started from Next.
     */
    private static final int INVITE_LIST_MESSAGE = 2049;
    /**
     * Entries the user has checked, appended in the order they were checked; this list, not the
     * adapter's, is what Next sends on.
     */
    private final InviteList inviteContactList;
    private String inviteType;
    private String inviteHome;
    private String inviteAway;
    private String inviteUsername;
    private InviteAdapter contactsListAdapter;
    private EditText txtFilter;
    /**
     * Handler and pending filter task from the latest keystroke, kept so the next keystroke can
     * cancel them.
     */
    private Handler contactHandler;
    private Runnable contactRunnable;
    private ListView contactsChooser;
    private Button btnCancel;
    private Button btnNext;
    private TextView txtLoadInfo;
    /**
     * Current contact loading task, replaced by each loadContacts call.
     */
    private InviteLoader contactsLoader;

    public InviteActivity() {
        this.inviteContactList = new InviteList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_contact_picker);

        contactsChooser = (ListView) findViewById(R.id.lst_contacts_chooser);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnNext = (Button) findViewById(R.id.btn_next);
        txtFilter = (EditText) findViewById(R.id.txt_filter);
        txtLoadInfo = (TextView) findViewById(R.id.txt_load_progress);
        inviteType = getIntent().getStringExtra(InviteActivity.INVITE_TYPE_TOKEN);
        inviteHome = getIntent().getStringExtra(InviteActivity.INVITE_HOME_TOKEN);
        inviteAway = getIntent().getStringExtra(InviteActivity.INVITE_AWAY_TOKEN);
        inviteUsername = getIntent().getStringExtra(InviteActivity.INVITE_USERNAME_TOKEN);

        // The adapter starts with its own empty list; contacts arrive later from the loader
        // through addContacts.
        contactsListAdapter = new InviteAdapter(this, new InviteList());
        contactsChooser.setAdapter(contactsListAdapter);

        // focus the filter field shortly after the screen opens
        txtFilter.postDelayed(new Runnable() {
            @Override
            public void run() {
                txtFilter.requestFocus();
            }
        }, 500);

        // clear the filter text if the end icon (an X currently)
        // is tapped
        txtFilter.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Compound drawables come as left, top, right, bottom, so index 2 is the end
                    // icon. A release whose x lies within that icon's width of the right edge
                    // counts as a tap on it. Returning false lets the field still handle the touch
                    // as usual.
                    if (event.getRawX() >= (txtFilter.getRight() - txtFilter.getCompoundDrawables()[2].getBounds().width())) {
                        txtFilter.setText("");
                    }
                }
                return false;
            }

        });

        // disable the enter key from hiding the keyboard
        txtFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Consuming the search action stops its default handling; every other action
                    // returns false and is handled normally.
                    return true;
                }
                return false;
            }
        });

        // changes to the filter text will automatically
        // filter the contacts list
        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // introduce a slight delay to prevent the list from
                // constantly refreshing as the user is still typing
                if (contactHandler != null && contactRunnable != null) {
                    // Removing the earlier task debounces typing: for "ann" typed at 0, 200 and
                    // 400 ms, the first two runs are dropped and the filter runs once, at 900 ms,
                    // on the whole text.
                    contactHandler.removeCallbacks(contactRunnable);
                }
                contactHandler = new Handler();
                contactRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The filter reads the field's text when the task runs, not when it was
                        // posted.
                        contactsListAdapter.filter(txtFilter.getText().toString());
                        contactsListAdapter.notifyDataSetChanged();
                    }
                };

                contactHandler.postDelayed(contactRunnable, 500);
            }
        });

        // load the contacts
        loadContacts();

        // watch for changes to the contact selections
        // if a contact is selected or unselected the list of selected
        // contact name and phone numbers is updated
        ContactChangeListener changeListener = new ContactChangeListener() {
            @Override
            void onContactAdded(InviteContact contact) {
                // update current list of selected contacts
                inviteContactList.addContact(contact);

                // addContact appends without a duplicate check; the adapter only reports a contact
                // that it had not already marked selected.
                btnNext.setEnabled(getSelectedContactCount() > 0);
            }

            @Override
            void onContactRemoved(InviteContact contact) {
                // removeContact matches by reference, which works because the adapter passes the
                // same InviteContact instances it reported when they were added.
                if (inviteContactList.inviteArrayList.contains(contact))
                    inviteContactList.removeContact(contact);

                btnNext.setEnabled(getSelectedContactCount() > 0);
            }
        };

        contactsListAdapter.setContactChangeListener(changeListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InviteActivity.this.setResult(Activity.RESULT_CANCELED);
                InviteActivity.this.finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent msgRequest = new Intent(InviteActivity.this, InviteMessageActivity.class);
                // The list is passed as parcelables, so the message screen receives InviteContact
                // objects rebuilt from the parcel rather than these instances.
                msgRequest.putParcelableArrayListExtra(SELECTED_CONTACT_TOKEN, InviteActivity.this.inviteContactList.inviteArrayList);
                msgRequest.putExtra(INVITE_TYPE_TOKEN, inviteType);

                if (inviteHome != null)
                    msgRequest.putExtra(INVITE_HOME_TOKEN, inviteHome);
                if (inviteAway != null)
                    msgRequest.putExtra(INVITE_AWAY_TOKEN, inviteAway);
                // A missing username is replaced by the literal "Someone", so the message screen
                // always receives one; home and away are added only when present.
                if (inviteUsername != null)
                    msgRequest.putExtra(INVITE_USERNAME_TOKEN, inviteUsername);
                else
                    msgRequest.putExtra(INVITE_USERNAME_TOKEN, "Someone");

                InviteActivity.this.startActivityForResult(msgRequest, INVITE_LIST_MESSAGE);
            }
        });

        // Nothing is selected yet, so Next starts disabled; the change listener turns it on once a
        // contact is checked.
        btnNext.setEnabled(false);
    }

    private int getSelectedContactCount() {
        return this.inviteContactList.getCount();
    }

    private void loadContacts() {
        // Without READ_CONTACTS the load is deferred. The request's result arrives in
        // onRequestPermissionsResult under code 100, which calls this method again once permission
        // is granted.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
        } else {
            // The permission is already granted.
            if (contactsLoader != null) {
                // An unfinished earlier loader is cancelled before a new one starts. Once
                // cancelled, its progress and post-execute callbacks no longer run, so it stops
                // handing contacts to the adapter.
                if (contactsLoader.getStatus() != AsyncTask.Status.FINISHED) {
                    try {
                        contactsLoader.cancel(true);
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading contacts: " + e);
                    }
                }
            }

            try {
                contactsLoader = new InviteLoader(this, contactsListAdapter);
                // The progress view must be set before execute, because the loader reads it on the
                // UI thread during progress updates.
                contactsLoader.txtProgress = txtLoadInfo;
                // An empty string means no name filter, so the loader queries every contact.
                contactsLoader.execute("");
            } catch (Exception e) {
                Log.e(TAG, "Error #2 loading contacts: " + e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // An interrupted request delivers no results, so there is nothing to act on.
            if (grantResults.length == 0) {
                return;
            }
            // Only one permission was requested, so the first result is the one for READ_CONTACTS.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We now have permission to read the contacts
                loadContacts();
            } else {
                // contacts permission denied -- notify user and go back
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.contact_permission_failed_title);
                builder.setMessage(R.string.contact_permission_failed_message);
                // Cancelling the dialog with back only closes the dialog; the activity finishes
                // only through the OK button.
                builder.setCancelable(true);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        InviteActivity.this.finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onDestroy() {
        // Cancelling an unfinished loader here keeps it from delivering contacts to the adapter of
        // a destroyed screen.
        if (contactsLoader != null && contactsLoader.getStatus() != AsyncTask.Status.FINISHED) {
            contactsLoader.cancel(true);
        }
        super.onDestroy();
    }
}
