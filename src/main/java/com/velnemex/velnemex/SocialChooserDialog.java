/*
 * Shows a dialog with no title that lists social accounts for Facebook (chooserType 1) or Twitter
 * (chooserType 2), plus an add-account row and a cancel row built by SocialChooserAdapter. Callers
 * set the activity, the accounts and the argument bundle (chooserType, gameId, responseType)
 * before calling show(). The bundle is kept in a field and later changed and passed on to sign-in
 * and to the compose screen. Tapping the add row starts a ScreenManager sub-task and a network
 * sign-in, and the compose screen opens when that sub-task completes. Tapping a Twitter account
 * while the bundle holds a positive gameId marks the game for sharing through the collection
 * manager, then refreshes the callback and dismisses.
 */
package com.velnemex.velnemex;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialChooserDialog extends DialogFragment implements View.OnClickListener {

    ListView mListView = null;
    /**
     * The same list object is handed to the adapter, so the positions the click handler receives
     * index straight into it.
     */
    ArrayList mAccounts = null;
    SSActivity mActivity = null;
    SocialChooserAdapter mAdapter = null;
    chooserCallback mCallback;
    Fragment parentFragment = null;

    /**
     * A copy of the bundle passed to setArguments; the click handler and completeUserChoose read
     * it, so setArguments must be called before a row is tapped.
     */
    Bundle arguments = null;

    public void setParentFragment(Fragment val){
        parentFragment = val;
    }

    @Override
    public Dialog onCreateDialog(Bundle s){
        Dialog dial = super.onCreateDialog(s);
        // requestFeature has to run before the dialog gets its content, which is why it is called
        // here on the dialog that was just created.
        dial.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dial;
    }

    @Override
    public void setArguments(Bundle args){
        super.setArguments(args);
        arguments = args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle state){

        View v = inflater.inflate(R.layout.chooser_dialog_fragment,parent);

        //the adapter should handle "Add - " and the X cancel.
        mListView = (ListView) v.findViewById(R.id.CHOOSER_listView);
        mAdapter = new SocialChooserAdapter();

        if(arguments != null) {
            // getInt gives 0 when the key is absent, and the adapter then shows the generic "Add
            // Account" label.
            Integer cType = arguments.getInt("chooserType");
            if(cType != null)
                mAdapter.setChooserType(cType);
        }

        mAdapter.setParent(this);

        // Accounts set before the view exists wait in mAccounts and are handed over here;
        // setAccounts called later updates the adapter directly.
        if(mAccounts != null){
            mAdapter.setAccounts(mAccounts);
        }

        mAdapter.setInflater(inflater);
        mListView.setAdapter(mAdapter);

        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Without an activity or an account list nothing can run, so any tap just closes
                // the dialog.
                if (mActivity == null || mAccounts == null) {
                    dismiss();
                    return;
                }
                //if position is last then add an Account.
                if(position >= mAccounts.size()){
                    //make a login intent/request;
                    Integer chooserType = arguments.getInt("chooserType");
                    // Reached for any position at or past mAccounts.size(), which includes the add
                    // row; the API object supplies the sign-in calls below.
                    SSAPI api = mActivity.getApp().getApi();

                    String responseType = arguments.getString("responseType");

                    // Runs when the sub-task completes and opens the compose screen with the same
                    // bundle, including any flags added below.
                    ScreenManager.TaskCompleteListener completeListener = new ScreenManager.TaskCompleteListener() {
                        @Override
                        public void onTaskComplete(Bundle b) {
                            FragmentActivity fragAct = mActivity;
                            if (fragAct == null) {
                                return;
                            }
                            if (!(fragAct instanceof SSActivity)) {
                                return;
                            }
                            SSActivity sAct = (SSActivity) fragAct;
                            ScreenManager.activateScreen(sAct, AppScreen.COMPOSE, arguments);

                        }
                    };
                    if (chooserType == 1){ //Facebook
                        // The flags are written into the shared bundle before sign-in so Facebook
                        // sign-in receives them, and they are still in the bundle when the compose
                        // screen opens later.
                        arguments.putBoolean("writePermission", true);
                        arguments.putBoolean("resetSession", true); //force a new session
                        // The sub-task is registered before sign-in starts so that completion can
                        // reach completeListener.
                        ScreenManager.startSubTask(mActivity,completeListener);
                        api.socialAPI.facebookSignin(mActivity,arguments,false);;
                    }
                    else if (chooserType == 2){ //Twitter
                        ScreenManager.startSubTask(mActivity,completeListener);
                        api.socialAPI.twitterSignin(mActivity,false);
                    }

                    // The dialog closes right away; the compose screen is opened later by the
                    // listener, not here.
                    dismiss();
                    return;
                }

                //grab the associated account
                Map account = (Map)mAccounts.get(position);
                Integer chooserType = arguments.getInt("chooserType");

                // For a Facebook account, a tap only closes the dialog.
                if(chooserType == 1) { //facebook

                   dismiss();

                }
                else if (chooserType == 2){ //get the access token
                    // A Twitter account needs its access token, which is passed on as the
                    // screen-name argument of completeUserChoose.
                    String token = (String) account.get("accessToken");

                    if(token != null){

                        // Only a tap tied to a game (gameId > 0) posts and closes; any other tap
                        // leaves the dialog open.
                        if(arguments != null && arguments.getInt("gameId") > 0) {
                            completeUserChoose(2,account,token,null);
                            if(mCallback != null) {
                                mCallback.chooserCallbackRefresh();
                            }
                            dismiss();

                        }

                    }

                }

            }
        };

        mListView.setOnItemClickListener(itemListener);
        return v;
    }

    /**
     * Builds a one-entry game map from the bundle's gameId and passes it, with the bundle's
     * chooserType, to userWantsToPost.
     */
    public void completeUserChoose(int network, Map account, String accountScreenName, List acctList){

        Integer chooserType = arguments.getInt("chooserType");

        Integer gameId = arguments.getInt("gameId");

        Map game = new HashMap();
        game.put("gameId", gameId);
        userWantsToPost(account, chooserType, accountScreenName, game);

    }

    /**
     * Adds a share key for the network to the game map ("_shareOnFB" for 1, "_shareOnTW" for 2)
     * holding the given screen name, wraps the map as gameCollection.list inside an SSMap, then
     * imports and broadcasts it through the collection manager. For example, viewId 2 with gameId
     * 7 imports {gameCollection:{list:[{gameId:7, _shareOnTW:token}]}}. A null account or any
     * other viewId does nothing.
     */
    public void userWantsToPost(Map account, Integer viewId, String accountScreenName, final Map game){
        if(account == null)
            return;

        Boolean doImport = false;
        if(viewId != null){
            if(viewId == 1){
                doImport = true;
                game.put("_shareOnFB", accountScreenName);
            }
            else if(viewId == 2){
                doImport = true;
                game.put("_shareOnTW", accountScreenName);
            }

            if(doImport){
                // Any exception from building or importing the data is caught here, so it never
                // reaches the click handler.
                try{
                    SSMap map = new SSMap();
                    map.map = new HashMap(){{
                        HashMap gameCollection = new HashMap(){{
                            ArrayList list = new ArrayList(){{add(game);}};
                            this.put("list", list);
                        }};
                        this.put("gameCollection", gameCollection);
                    }};
                    SSAPI  api = mActivity.getApp().getApi();
                    api.collectionMan.importCollectionData(map);
                    api.collectionMan.notifyCollectionListeners(map);
                } catch (Exception e) {

                }
            }
        }

    }

    public void setActivity(SSActivity activity){
        mActivity = activity;
    }

    public void setChooserCallback(chooserCallback cc){
        mCallback = cc;
    }

    /**
     * If the view has already been created, the adapter is updated as well.
     */
    public void setAccounts(ArrayList list){
        mAccounts = list;
        if(mAdapter != null) {
            mAdapter.setAccounts(list);
        }
    }

    /**
     * setActivity must come first, because the fragment manager is taken from mActivity.
     */
    public void show(){
        this.show(mActivity.getSupportFragmentManager(),"fjh");
    }

    /**
     * Reached from the cancel row's button, which the adapter wires to this dialog.
     */
    @Override
    public void onClick(View view) {
        //handle the cancel click
        dismiss();
    }
}
