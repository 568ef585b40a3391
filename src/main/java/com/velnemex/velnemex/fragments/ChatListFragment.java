package com.velnemex.velnemex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.adapters.ChatListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatListFragment extends Fragment {

	private final String TAG = "ChatListFragment";
	
    public static final String GAME_ID = "GAME_ID";
    public static final String SCROLL_TO_BOTTOM = "SCROLL_TO_BOTTOM";
    private boolean scrollToBottom;
    private int currentGameId;
    /**
     * Static, so saved positions outlive each fragment instance and view. Keyed by game id; each
     * value is a two-item list of first visible position and its top offset in pixels. Only
     * resetScrollPositions empties it.
     */
    private static final Map scrollPositions = new HashMap();

    private ListView chatTable;
    private ChatListAdapter chatAdapter;
    
    private BroadcastReceiver muteListUpdatedReceiver;
    
    private boolean initialScrollDone = false;
    
    /**
     * Arguments go in the Bundle so they are read back in onCreate, including when the system
     * recreates the fragment.
     */
    public static ChatListFragment newInstance(int gameId, boolean scrollToBottom) {
		Bundle args = new Bundle();
		args.putInt(GAME_ID, gameId);
		args.putBoolean(SCROLL_TO_BOTTOM, scrollToBottom);
		ChatListFragment fragment = new ChatListFragment();
		fragment.setArguments(args);
		return fragment;
	}
    
    public ChatListFragment() {
		
    	    	    	
	}
        
    public static void resetScrollPositions() {
    	
    	scrollPositions.clear();
    	
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Get fragment arguments
		Bundle args = getArguments();
		if (args != null) {
			
			currentGameId = args.getInt(GAME_ID);
			scrollToBottom = args.getBoolean(SCROLL_TO_BOTTOM, false);
			
		}
		
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stop listening for mute/unmute
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(muteListUpdatedReceiver);
			        
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The receiver is built in onCreateView, which runs before onResume. Each register here is
		// paired with the unregister in onPause.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(muteListUpdatedReceiver,
        		new IntentFilter("mute_list_updated"));
				
	}
	
	public void saveScrollPosition() {
		
		int index = chatTable.getFirstVisiblePosition();
	    View v = chatTable.getChildAt(0);
	    // Offset of the first visible row from the list's top padding. For example, a child top of
	    // 40 with padding 16 stores 24. It stays 0 when no row is laid out yet.
	    int top = (v == null) ? 0 : v.getTop() - chatTable.getPaddingTop();
	    			    
	    ArrayList pos = new ArrayList();
	    pos.add(index);
	    pos.add(top);
	    
	    // Overwrites any earlier position saved for the same game.
	    scrollPositions.put(currentGameId, pos);
	    		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.chat_list_fragment, container, false);

		// Chat message table
        chatTable = (ListView) view.findViewById(R.id.chatTable);
        // In normal transcript mode the list follows new items only while the last item is already
        // visible.
        chatTable.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        
        // Allow the initial scroll again for the new view
        initialScrollDone = false;
                
		// Set the chat adapter to do a data update only if we have an actual game id
        if (currentGameId > 0) {
        	        	
        	// Set message adapter for the chat table
            chatAdapter = new ChatListAdapter(getActivity());
            // Only the first data change after onCreateView or onStart positions the list. Later
            // changes are left to transcript mode.
            chatAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override public void onChanged() {
                    super.onChanged();
                    
                    // Process the first scroll as a delayed event in about 10 milliseconds time
                    if (!initialScrollDone) {
                    	
                    	// Set scroll as done 1st time
                    	initialScrollDone = true;
                    	                    	
                    	// If the chat table is still valid
                    	if (chatTable != null && chatTable.getAdapter() != null) {
                                            	
	                        // Give time for the process to complete
	                        chatTable.postDelayed(new Runnable() {
	                            // A scroll-to-bottom request wins over any saved position. A saved
	                            // entry is applied only if it holds exactly two values. With no
	                            // entry, the list jumps to the last item.
	                            public void run() {
	
	                            	// If scroll to bottom option flagged, just scroll to bottom
	                            	if (scrollToBottom)
	                            		chatTable.setSelection(chatAdapter.getCount() - 1);
	                            	else {
	                            		
	                            		// If we have a previous scroll position for this chat, set it
	                            		Object posObj = scrollPositions.get(currentGameId);
	                            		if (posObj != null && posObj instanceof java.util.ArrayList) {
	                            			ArrayList<Integer> pos = (ArrayList<Integer>) scrollPositions.get(currentGameId);
	                            			if (pos != null && pos.size() == 2) {
	                            				chatTable.setSelectionFromTop(pos.get(0), pos.get(1));
	                            				return;
	                            			}
	                            		} else {
	                            			
	                            			// If no previous scroll position, scroll to bottom
	                            			int itemcount = chatTable.getAdapter().getCount();
	                            			// Jumps only when there are at least two items.
	                            			if (itemcount > 1)
	                            				chatTable.setSelection(itemcount - 1);
	                            			
	                            		}
	                            		
	                            	}
	                            	
	                            }
	                        }, 10);
                    	
                    	}
                    	
                    }
                }
            });
                        
        	chatAdapter.setGameId(currentGameId);
            chatTable.setAdapter(chatAdapter);
        		
        }
        
        // Initialize mute/unmute listener
        muteListUpdatedReceiver = new BroadcastReceiver() {
            // A mute or unmute refreshes the adapter so every row is redrawn. This does nothing
            // when no adapter was built, because the game id was 0 or less.
            public void onReceive(Context context, Intent intent) {

            	if (chatAdapter != null)
            		chatAdapter.notifyDataSetChanged();
                                
            }
        };        
        
        // Forcibly initialize the adapter
        if (chatAdapter != null)
        	chatAdapter.notifyDataSetChanged();
        
		return view;
	}
	
	@Override
	public void onStart() {
		// Lets the next data change position the list again after the fragment returns to the
		// foreground.
		super.onStart();
		
		// We can scroll to bottom on start if not scrolled before
		initialScrollDone = false;
		
	}
	
}
