package com.velnemex.velnemex.moreactions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.share.GamePostShare;

import java.util.Map;

/**
 * One row of a MoreDialog list: a title, an icon and what a tap does. Callers build the actions
 * with the activity they show the dialog on. writeToParcel writes only the data fields, so an
 * action read back from a rebuilt dialog's arguments has ctx null until MoreListAdapter gives it
 * the dialog's activity.
 */
public abstract class MoreAction implements Parcelable {
    Context ctx;
    private final int titleId;
    private final int iconId;

    protected MoreAction(Context ctx, int titleId, int iconId) {
        this.ctx = ctx;
        this.titleId = titleId;
        this.iconId = iconId;
    }

    public String getTitle(Context context) {
        return context.getString(titleId);
    }

    /**
     * 0 means the row has no icon.
     */
    public int getIconId() {
        return iconId;
    }

    /**
     * Runs on the UI thread after the dialog was dismissed.
     */
    public abstract void run();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected SSActivity activity() {
        return (SSActivity) ctx;
    }

    protected void shareText(String text) {
        GamePostShare.send(ctx, text, null, ctx.getText(R.string.more_share_chooser));
    }

    protected void copyUrl(String url) {
        // "clipboard" is the value of Context.CLIPBOARD_SERVICE.
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService("clipboard");
        clipboard.setPrimaryClip(ClipData.newPlainText("label", url));

        Toast.makeText(ctx, R.string.more_url_copied, Toast.LENGTH_LONG).show();
    }

    protected void showDialog(MoreDialog dialog) {
        dialog.show(activity().getSupportFragmentManager(), "more_dialog");
    }

    /**
     * Sends method with args while the loading screen shows. done, if not null, runs on the UI
     * thread once the server has answered.
     */
    protected void send(String method, Map<String, Object> args, final Runnable done) {
        final SSActivity sst = activity();
        sst.showLoadingScreen(true);
        sst.getApp().getApi().addRequestWhenConnected(method, args, new apiCallback() {
            @Override
            public void apiCallback(SSMap resp) {
                sst.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sst.showLoadingScreen(false);
                        if (done != null) {
                            done.run();
                        }
                    }
                });
            }

            @Override
            public void methodCallback(SSMap resp) {
            }

            @Override
            public void collectionCallback(String name, SSMap args) {
            }
        });
    }
}
