/*
 * Supplies the rows of a social account chooser: one row per account map, then an "add account"
 * row, then a cancel row, so the count is the number of accounts plus two. The owning
 * SocialChooserDialog sets the inflater, chooser type, parent and account list. getView returns
 * the recycled view unchanged until an inflater has been set. The cancel row's button sends its
 * clicks to the parent dialog.
 */
package com.velnemex.velnemex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class SocialChooserAdapter extends BaseAdapter {
    /**
     * Holds account maps, and each one is read for its "screenName" key.
     */
    private ArrayList accountList = null;
    private LayoutInflater inflater = null;
    SocialChooserDialog parent = null;
    /**
     * 1 labels the add row for Facebook and 2 for Twitter; any other value gives the generic "Add
     * Account" label.
     */
    Integer chooserType = 0;

    public SocialChooserAdapter(){
        accountList = new ArrayList();
    }

    public void setChooserType(Integer val){
        chooserType = val;
    }

    public void setParent(SocialChooserDialog val){
        parent = val;
    }

    public void setInflater(LayoutInflater val){
        inflater = val;
    }

    public void setAccounts(ArrayList list){
        accountList = list;
        // Invalidating makes the list rebuild its rows against the new size.
        notifyDataSetInvalidated();
    }

    @Override
    public int getViewTypeCount() {
        return 3; //chooser cell, login cell, cancel cell.
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 accounts, positions 0 and 1 are account rows (type 0), position 2 is the add row
        // (type 1) and position 3 is the cancel row (type 2).
        if(position < accountList.size())
            return 0;
        else if(position == accountList.size())
            return 1;
        else
            return 2;
    }



    public boolean hasStableIds(){
        return false;
    }
    public boolean isEmpty() {
        return false;
    }
    @Override
    public int getCount() {
        return accountList.size() + 2;
    }

    @Override
    public Object getItem(int pos) {
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parg) {
        View vi;
        if(inflater == null) {
            return convertView;
        }


        if (convertView == null) {
            // Account rows and the add row share one layout, and only the last row uses the cancel
            // layout; a recycled view is taken to match because getItemViewType keeps the row
            // types apart.
            if(position <= accountList.size())
                vi = inflater.inflate(R.layout.chooser_account_cell, null);
            else
                vi = inflater.inflate(R.layout.chooser_cancel_cell, null);
        }
        else {
            vi = convertView;
        }


        if(position < accountList.size()){

            TextView titleView = (TextView) vi.findViewById(R.id.CHOOSERCELL_title);

            Map userAuth = (Map) accountList.get(position);
            String screenName = (String) userAuth.get("screenName");
            // When the screen name is missing, the row keeps whatever text the recycled view
            // already had.
            if(screenName != null) {
                titleView.setText(screenName);
            }
        }
        else if(position == accountList.size()){
            TextView titleView = (TextView) vi.findViewById(R.id.CHOOSERCELL_title);
            if(chooserType == 2){
                titleView.setText("Add Twitter Account");
            } else if(chooserType == 1){
                titleView.setText("Add Facebook Account");
            } else {
                titleView.setText("Add Account");
            }
        }

        else {
            Button button = (Button) vi.findViewById(R.id.CHOOSERCELL_cancel);
            // The dialog implements OnClickListener and dismisses itself when the button is
            // clicked.
            button.setOnClickListener(parent);
        }
        return vi;
    }

}
