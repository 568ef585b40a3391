/*
 * Shows a list of choices taken from a temporary game's settings and, when one is tapped, writes
 * that choice's id back into those settings before ending the sub-task. Arguments arrive through
 * setArguments and are read again from savedInstanceState after recreation, because
 * onSaveInstanceState copies the original bundle into the saved state. handleArguments fills
 * gameSettings and mEntries, GenericCellAdapter renders mEntries, and the click listener installed
 * in onResume reads both again when a row is tapped.
 */
package com.velnemex.velnemex.screens;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GenericChoiceScreen extends SSFragment {

    private GenericCellAdapter mAdapter;
    private ListView mListView;
    /**
     * The bundle last passed to handleArguments, kept so onSaveInstanceState can copy every
     * argument into the saved state.
     */
    private Bundle saveState;

    /**
     * Raw list of maps, each read for its "id" and "title" keys; stays null when the settings have
     * no hints or no array of that name.
     */
    ArrayList mEntries = null;
    /**
     * Cell layout resource; 0, which is also what Bundle.getInt returns for a missing key, selects
     * the default cell layout.
     */
    int layoutId = 0;
    private String mTitle = "";
    /**
     * Starts as an empty map so the click handler has somewhere to write when no temp game id is
     * given; replaced by the API result, which may be null, when one is.
     */
    private Map gameSettings = new HashMap<>();
    private String mFieldName = null;
    private String mSettingsArrayName = null;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        handleArguments(args);
    }

    protected void handleArguments(Bundle args)
    {
        saveState = args;

        if (saveState != null) {
            int tempGameId = saveState.getInt("tempGameId", -1);
            // Only positive ids load a temp game; the default -1 and zero keep the current
            // gameSettings.
            if (tempGameId > 0) {
                gameSettings = mAPI.getTempGame(tempGameId);
            }

            mFieldName = saveState.getString("fieldName");
            mTitle = saveState.getString("title");
            mSettingsArrayName = saveState.getString("settingsArray");
            layoutId = saveState.getInt("layoutId");

            // Load target array
            if (gameSettings != null && mSettingsArrayName != null) {
                // The array is looked up as gameSettings["hints"][settingsArray]; if either level
                // is missing, mEntries keeps its current value.
                Map hints = (Map) gameSettings.get("hints");
                if (hints != null) {
                    mEntries = (ArrayList) hints.get(mSettingsArrayName);
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // After recreation the saved bundle holds the same keys as the original arguments, so
        // parsing it rebuilds gameSettings and mEntries.
        if (savedInstanceState != null) {
            handleArguments(savedInstanceState);
        }


        // Main view
        View view = (View) inflater.inflate(R.layout.generic_choice_screen, container, false);

        // List view
        mListView = (ListView) view.findViewById(R.id.GCF_listView);

        mAdapter = new GenericCellAdapter((layoutId != 0) ? layoutId : R.layout.generic_choice_cell);


        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The listener is removed here and added again in onResume, so taps are handled only while
        // the fragment is resumed.
        if (mListView != null) {
            mListView.setOnItemClickListener(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (saveState != null) {
            outState.putAll(saveState);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mListView != null) {

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Is this valid?
                    if (gameSettings == null || mAdapter == null) {
                        ScreenManager.activateScreen(getSSActivity(), AppScreen.DEFAULT);
                        return;
                    }

                    if (mFieldName != null && mFieldName.length() >= 1) {
                        // For example, with entries [{id:3}, {id:7}], tapping position 1 stores 7
                        // under mFieldName and then closes the sub-task.
                        Object objId = mAdapter.getItemIdAtIndex(position);
                        if (objId != null) {
                            gameSettings.put(mFieldName, objId);

                            ScreenManager.endSubTask(getSSActivity());
                        }
                    }
                    else {
                        // go home!
                        ScreenManager.activateScreen(getSSActivity(), AppScreen.DEFAULT);
                    }
                }
            });
        }
    }


    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();

            activity.setActionBarTitle(mTitle);

            activity.invalidateOptionsMenu();
        }
    }


    // Adapter for the choice list
    private class GenericCellAdapter extends BaseAdapter {

       /**
        * Overwritten by the constructor; shadows the fragment's own layoutId field.
        */
       private int layoutId = R.layout.generic_choice_cell;



        public GenericCellAdapter(int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * Returns the "id" value of the entry at index, or -1 when mEntries is null or the index
         * is past its end.
         */
        public Object getItemIdAtIndex(Integer index)
        {
            if (mEntries != null && mEntries.size() > index) {
                Map item = (Map)mEntries.get(index);
                return item.get("id");
            }
            return -1;
        }

        public int getCount() {
            if (mEntries == null) {
                return 0;
            }
            return mEntries.size();
        }

        public Object getItem(int i) {
            if (mEntries != null && mEntries.size() > i) {
                return mEntries.get(i);
            }
            return null;
        }

        /**
         * Uses the position itself as the row id.
         */
        public long getItemId(int i)
        {
            if (mEntries != null && mEntries.size() > i) {
                return i;
            }
            return -1;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            if (i >= mEntries.size()) {
                return null;
            }

            Map item = (Map) mEntries.get(i);

            // Inflates only when no recycled view is passed in; inflating against mListView with
            // attachToRoot false gives the cell the list's layout params without adding it to the
            // list.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(this.layoutId, mListView, false);
            }

            if (view != null) {

                // Set the title
                TextView durationTextView = (TextView) view.findViewById(R.id.GC_title);
                // A SpannableString title keeps its styling; any other value is cast to String.
                if (item.get("title") instanceof SpannableString) {
                    durationTextView.setText((SpannableString)item.get("title"));
                }
                else {
                    durationTextView.setText((String) item.get("title"));
                }

                return view;
            }
            return null;
        }
    }
}
