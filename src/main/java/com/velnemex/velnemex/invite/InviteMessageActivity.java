/*
 * Builds and sends an invite message for the contacts chosen on the previous screen. onCreate
 * picks a fixed invite text from the intent's inviteType, inviteHome, inviteAway and
 * inviteUsername extras, and lists the recipients' names. sendMessages splits the recipients into
 * phone numbers and emails and submits one users.invites.add request through the application's
 * API. A 15-second timeout and the response callback share timeoutHandler and timeoutRunnable, and
 * whichever runs first clears them so the other path does nothing. The back button, the home menu
 * item and the system back key all set InviteActivity.RESULT_BACK and finish.
 */
package com.velnemex.velnemex.invite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InviteMessageActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnSend;

    final private String TAG = InviteMessageActivity.class.getSimpleName();

    private TextView toTextView;
    private TextView fixedMessageView;
    private EditText customMessageView;

    private String inviteType;
    private String inviteAway;
    private String inviteHome;
    private String inviteUsername;

    private InviteList inviteList;

    /**
     * Shared by one send attempt's timeout and its response callback. Both are set to null once
     * either path finishes, and the response path compares timeoutRunnable to its own runnable to
     * decide whether to act.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_message);

        btnBack = findViewById(R.id.btn_back);
        btnSend = findViewById(R.id.btn_send);

        toTextView = findViewById(R.id.to_text_view);
        fixedMessageView = findViewById(R.id.fixed_message);
        customMessageView = findViewById(R.id.custom_message);

        inviteType = getIntent().getStringExtra("inviteType");
        inviteHome = getIntent().getStringExtra("inviteHome");
        inviteAway = getIntent().getStringExtra("inviteAway");
        inviteUsername = getIntent().getStringExtra("inviteUsername");

        // A missing inviteType gets the generic text. A non-null type other than game or team sets
        // no text, so the fixed message view keeps whatever it already shows.
        if (inviteType == null || "generic".equals(inviteType)) {
            fixedMessageView.setText("Hey! " + inviteUsername + " invited you to VelneMex so you can be sports buddies \uD83D\uDE0E.  The app is free, and you can get it in the app store or just click here: velnemex.com/app");
        } else if ("game".equals(inviteType)) {
            // The game text needs both team extras and writes them as away @ home.
            fixedMessageView.setText("Hey! " + inviteUsername + " invited you to the " + inviteAway + " @ " + inviteHome + " game on VelneMex.  The app is free, and you can get it in the app store or just click here: velnemex.com/app");
        } else if ("team".equals(inviteType)) {
            // The team text uses inviteHome as the name of the team to follow.
            fixedMessageView.setText("Hey! " + inviteUsername + " invited you to follow " + inviteHome + " on VelneMex.  The app is free, and you can get it in the app store or just click here: velnemex.com/app");
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every exit other than a successful send reports RESULT_BACK. The success path
                // starts MainActivity instead and sets no result.
                setResult(InviteActivity.RESULT_BACK);
                finish();
            }
        });

        inviteList = new InviteList();

        // The recipients arrive as a parcelable list under selectedContacts. sendMessages reads
        // the same list again when building the request.
        inviteList.inviteArrayList = getIntent().getExtras().getParcelableArrayList("selectedContacts");

        if(inviteList != null){

            int count = inviteList.getCount();
            StringBuilder namesList = new StringBuilder();

            // Joins names with a separator only between entries, so contacts A, B and C give "A,
            // B, C" with no trailing comma.
            for(int i = 0; i < count; i++){
                namesList.append(inviteList.inviteArrayList.get(i).name);
                if(i != count - 1)
                    namesList.append(", ");

            }

            toTextView.setText(namesList.toString());
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendMessages();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            setResult(InviteActivity.RESULT_BACK);
            finish();
        }

        // Returns true for every menu item, so all items count as handled, not only home.
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(InviteActivity.RESULT_BACK);
        finish();
    }

    private void sendMessages() {

        // This indeterminate, non-cancelable dialog blocks input until the timeout or the response
        // dismisses it.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(InviteMessageActivity.this, "Please wait....", "Sending invites...", true);
        ringProgressDialog.setCancelable(false);

        // wait max 15 seconds then we give an error
        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ringProgressDialog.dismiss();

                        // Clearing these makes a late response fail its identity check, because
                        // null no longer matches attemptTimeout, so it won't navigate after the
                        // error is shown.
                        timeoutHandler = null;
                        timeoutRunnable = null;

                        VelneMexApplication application = VelneMexApplication.getInstance(InviteMessageActivity.this);
                        // Before showing the error, the timeout marks the activity as resumed and
                        // asks the API to reconnect.
                        application.getApi().activityResumed();
                        application.getApi().reconnect();

                        AlertDialog.Builder builder = new AlertDialog.Builder(InviteMessageActivity.this);

                        builder.setTitle("Unable to Send Invites");
                        builder.setMessage("A network error occurred while sending invites, please try again...");
                        builder.setCancelable(true);

                        builder.setNeutralButton(android.R.string.ok, // cancel
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 15000);
        // Captured so the response callback can tell whether it still belongs to the current
        // attempt.
        final Runnable attemptTimeout = timeoutRunnable;

        // The shown text holds the bare app link. The sent text gets an https scheme added so the
        // link is a full URL.
        String fixedMessage = fixedMessageView.getText().toString().replace("velnemex.com/app", "https://velnemex.com/app");

        HashMap<String, Object> params = new HashMap<>();

        //Bundling lists of emails and phone numbers received from selected invitation recipients within corresponding lists
        ArrayList<String> phones = new ArrayList<>();
        ArrayList<String> emails = new ArrayList<>();
        ArrayList<Integer> userIds = new ArrayList<>();

        int count = inviteList.getCount();

        for(int i = 0; i < count; i++){

            InviteContact inviteContact = inviteList.inviteArrayList.get(i);

            // isPhone decides the bucket, and data holds either the number or the email address.
            if (inviteContact.isPhone) {
                phones.add(inviteContact.data);
            } else {
                emails.add(inviteContact.data);
            }
        }

        VelneMexApplication application = VelneMexApplication.getInstance(this);
        // followUserIds always holds exactly one ID, the signed-in user's.
        userIds.add(application.getApi().getUserId());

        params.put("fixedMessage", fixedMessage);
        params.put("message", customMessageView.getText().toString());
        params.put("followUserIds", userIds);
        params.put("emails", emails);
        params.put("phoneNumbers", phones);

        application.getApi().activityResumed();
        // Only apiCallback acts on the result. The collection and method callbacks below are
        // empty.
        application.getApi().addRequestWhenConnected("users.invites.add", params, new apiCallback() {

            @Override
            public void apiCallback(final SSMap data) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A response for an attempt whose timeout already fired, or that a newer
                        // attempt replaced, is ignored.
                        if (timeoutRunnable != attemptTimeout) {
                            return;
                        }
                        // Removes the pending timeout so the error dialog never appears for an
                        // answered attempt.
                        if (timeoutHandler != null && timeoutRunnable != null) {

                            timeoutHandler.removeCallbacks(timeoutRunnable);

                            timeoutHandler = null;
                            timeoutRunnable = null;
                        }

                        // Keeps the progress dialog up for another 3000 ms after the response,
                        // then dismisses it and leaves. The delay is posted through the fixed
                        // message view's handler.
                        fixedMessageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                ringProgressDialog.dismiss();

                                Intent myIntent = new Intent(InviteMessageActivity.this, MainActivity.class);

                                // With CLEAR_TOP, an existing MainActivity in the task is brought
                                // forward and the activities above it, this one included, are
                                // finished.
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(myIntent);

                            } //end of public void run()
                        }, 3000); //end of fixedMessageView.postDelayed(new Runnable()
                    }
                });
            }

            @Override
            public void collectionCallback(String collectionPath, SSMap data) {

            }

            @Override
            public void methodCallback(SSMap data) {

            }
        });

    }
}
