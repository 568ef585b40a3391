/*
 * Tracks a monthly booster subscription using two static fields, untilDate and receiptToken, that
 * mirror the "booster_sub" SharedPreferences. init loads them and storeBoosterSettings saves them,
 * with the date kept as a local-time "yyyy-MM-dd HH:mm:ss" string. subscribe runs the Play Billing
 * purchase flow for one subscription SKU; a purchased token goes to onNewSubscription, which sets
 * the date one month ahead, saves it, posts it through updateOnServer and hides the signup UI.
 * isBooster reports an active subscription only for registered users whose untilDate is still in
 * the future.
 */
package com.velnemex.velnemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.RecommendedGamesScreen;
import com.velnemex.velnemex.screens.ScreenManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Booster {
    private static final String TAG = Booster.class.getSimpleName();

    /**
     * Queried as a subscription product in subscribe.
     */
    private static final String BOOSTER_SKU = "booster_club";
    public static Date untilDate; //null - no boosting; later date - boosting. stored in prefs as well
    /**
     * Purchase token from billing. It is saved to prefs and sent with the server update.
     */
    public static String receiptToken;

    public static void init(final SSActivity activity) {
        // runOnUiThread runs at once on the UI thread and is posted otherwise. From another
        // thread, the fields keep their old values until the posted task runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = activity.getSharedPreferences("booster_sub", Context.MODE_PRIVATE);
                String storedDateStr = prefs.getString("untilDate", null);
                // A missing or unparseable stored date leaves untilDate null, which isBooster
                // treats as not boosting.
                if (storedDateStr == null) {
                    untilDate = null;
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); //local boosters date/time
                    try {
                        untilDate = simpleDateFormat.parse(storedDateStr);
                    } catch (Exception e) {
                        untilDate = null;
                    }
                }
                // The token is loaded whether or not the date parsed.
                receiptToken = prefs.getString("receiptToken", null);
            }
        });
    }

    public static void updateDateIfAfter(SSActivity activity, Date untilDate) {
        if (untilDate == null) return; //date cant be null
        // A null current date counts as now. An earlier incoming date therefore saves nothing, yet
        // untilDate is still set to the current time in memory, and isBooster returns false
        // because that moment has passed.
        if (Booster.untilDate == null) Booster.untilDate = new Date();
        // Only a later date replaces the current one, so the expiry can only be extended, and both
        // fields are then saved.
        if (untilDate.after(Booster.untilDate)) {
            Booster.untilDate = untilDate;
            storeBoosterSettings(activity);
        }
    }

    public static boolean isBooster(SSActivity activity) {
        // Each missing link, or an unregistered user, means not boosting.
        if (activity == null) return false;
        VelneMexApplication app = activity.getApp();
        if (app == null) return false;
        SSAPI api = app.getApi();
        if (api == null) return false;
        if (!api.isRegisteredUser()) return false;
        if (untilDate == null) return false;
        Date now = new Date();
        return untilDate.after(now);
    }

    public static void storeBoosterSettings(SSActivity activity) {
        SharedPreferences settings = activity.getSharedPreferences("booster_sub", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); //local boosters date/time
        // Expects untilDate to be set; every caller in this class assigns it before calling.
        String dateStr = simpleDateFormat.format(untilDate);

        editor.putString("receiptToken", receiptToken);
        editor.putString("untilDate", dateStr);
        // apply() writes to disk in the background without reporting failure.
        editor.apply();
    }

    public static void onNewSubscription(final SSActivity activity, String token) {
        // Unregistered users are ignored here, so their purchase token is neither kept nor stored.
        if(activity == null) return;
        VelneMexApplication app = activity.getApp();
        if (app == null) return;
        final SSAPI api = app.getApi();
        if (api == null) return;
        if (!api.isRegisteredUser()) return;
        receiptToken = token;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                api.storeSettings();
            }
        });

        // One calendar month from now in the default time zone; Calendar.add clamps, so a start on
        // the 31st ends on the last day of a shorter month. untilDate is replaced outright, even
        // if a later date was stored.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);

        untilDate = c.getTime(); //date following 1 month activity
        // The local save and the static fields must be updated before updateOnServer, because that
        // method builds its payload from them.
        storeBoosterSettings(activity);

        Booster.updateOnServer(activity); //now update booster on server

        // Only MainActivity has a signup view to hide; other activities skip this step.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity)activity;
                    mainActivity.hideBoosterSignup();
                }
            }
        });
    }

    public static void updateOnServer(final SSActivity activity) {
        if(activity == null) return;
        VelneMexApplication app = activity.getApp();
        if(app == null) return;
        final SSAPI api = app.getApi();
        if(api == null) return;
        if(!api.isRegisteredUser()) return;

        // Formats the static untilDate, so it must be non-null before this runs.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); //local boosters date/time
        String dateStr = simpleDateFormat.format(untilDate);

        Map dict = new HashMap();
        dict.put("product", "boosterClub");
        dict.put("receiptToken", receiptToken);
        dict.put("untilDate", dateStr);

        // Only the plain response callback acts. The collection and method callbacks are left
        // empty.
        apiCallback cb = new apiCallback() {
            @Override
            public void apiCallback(SSMap response) {
                // The response body is not inspected. Any reply refreshes registration state on
                // the UI thread and notifies the current screen if it is a RecommendedGamesScreen.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.userRegistrationChanged();

                        SSFragment screen = ScreenManager.getCurrentScreen(activity);
                        if (!(screen instanceof RecommendedGamesScreen)) return;
                        RecommendedGamesScreen recommendedGamesScreen = (RecommendedGamesScreen) screen;
                        recommendedGamesScreen.onBoosterChanged();
                    }
                });
            }

            @Override
            public void collectionCallback(String collectionName, SSMap response) {

            }

            @Override
            public void methodCallback(SSMap response) {
            }
        };

        api.addRequestWhenConnected("users.purchases.add", dict, cb);
    }

    public static void subscribe(final SSActivity activity) {
        // Each call builds a new client. Its listener receives the purchase result after the
        // billing flow launched below.
        final BillingClient billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                String token = "";
                // Takes the token of the first purchase in the PURCHASED state. A cancelled,
                // failed or pending purchase leaves the token empty, so nothing happens.
                if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            token = purchase.getPurchaseToken();
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(token))
                    onNewSubscription(activity, token);
            }
        }).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup failures other than a disconnect end silently here.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    SkuDetailsResponseListener skuResponseListener = new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Uses the first returned SKU details to open the purchase dialog. An
                            // empty list does nothing.
                            if (skuDetailsList.size() > 0) {
                                SkuDetails skuDetails = skuDetailsList.get(0);
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();
                                int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                                // A failed launch shows the connection error, but only when the
                                // activity is a MainActivity.
                                if (responseCode != BillingClient.BillingResponseCode.OK) {
                                    if (activity != null && activity instanceof MainActivity) {
                                        MainActivity mainActivity = (MainActivity) activity;
                                        mainActivity.showBoosterConnectionError();
                                    }
                                }
                            }
                        }
                    };

                    // Requests details for the single booster SKU as a subscription.
                    SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(new String[]{BOOSTER_SKU}))
                            .setType(BillingClient.SkuType.SUBS)
                            .build();
                    billingClient.querySkuDetailsAsync(skuDetailsParams, skuResponseListener);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A lost billing service connection also shows the connection error on
                // MainActivity.
                if (activity != null && activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.showBoosterConnectionError();
                }
            }
        });
    }
}
