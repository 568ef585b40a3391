/*
 * Builds share text for a game post by filling a string resource template with the sender, message
 * and URL. The text is shown in an editable dialog, and on confirm it goes to a plain-text
 * ACTION_SEND chooser. send() is static and can be called without the dialog.
 */
package com.velnemex.velnemex.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.velnemex.velnemex.R;

public class GamePostShare {
    String sender;
    String message;
    String url;
    String subject;

    /**
     * A null message or image URL becomes "", so the template never receives null for them; sender
     * and subject are kept as given.
     */
    public GamePostShare(final String n, final String s, String msg, String imgUrl) {
        sender = n;
        subject = s;
        message = msg;
        if (message == null)
            message = "";
        url = imgUrl;
        if (url == null)
            url = "";
    }

    public void share(final Context ctx) {
        // With no sender, no dialog is shown at all.
        if (TextUtils.isEmpty(sender))
            return;

        String msg = ctx.getResources().getString(R.string.share_gamepost_template, sender, message, url);

        final EditText input = new EditText(ctx);
        input.setText(msg);
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.sharing)
                .setView(input)
                .setPositiveButton(R.string.share_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String msg = input.getText().toString();
                        // If the user clears the text, nothing is sent and the dialog just closes.
                        if (!TextUtils.isEmpty(msg)) {
                            send(ctx, msg, subject, ctx.getResources().getText(R.string.sharing_game_post));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond closing the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Opens an ACTION_SEND chooser with the given title for the plain text msg.
     */
    public static void send(Context ctx, String msg, String subject, CharSequence chooserTitle) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        // The subject extra is added only when it is non-empty.
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        ctx.startActivity(Intent.createChooser(intent, chooserTitle));
    }

}
