/*
 * Shows one game post as a page inside a ViewPager by building a RecyclerView backed by
 * NewGamePostMediaAdapter, handing it the post model and playback settings, and forwarding play,
 * pause, fullscreen, selection and back-press calls to it. setParentIndex must be called before
 * the view is created, because onCreateView returns no view without the pager adapter and asks it
 * for the next game and post ids. In playlist mode, those ids fill an "Up Next" banner from the
 * API's collection manager. Scroll position is kept per post id in static maps shared by all
 * instances, saved in onPause and restored in onResume.
 */
package com.velnemex.velnemex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.adapters.GamePostPagerAdapter;
import com.velnemex.velnemex.adapters.NewGamePostMediaAdapter;
import com.velnemex.velnemex.model.GamePostModel;
import com.velnemex.velnemex.util.CustomLinearLayoutManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class GamePostPageFragment extends Fragment {
  protected GamePostModel gamePostModel;
  protected boolean showGameLink = false;
  protected int adsPlayed = 0;
  /**
   * Starting playback position handed to the adapter in onCreateView, read from the arguments or
   * saved state under "video_position".
   */
  protected int videoPosition = 0;
  protected boolean videoFullscreen = false;
  protected boolean isPlaylist = false;

  protected RecyclerView recyclerView;
  protected NewGamePostMediaAdapter gamePostAdapter;
  protected ImageView zoomedImageView;
  protected CustomLinearLayoutManager layoutMgr;

  protected LinearLayout upNextArea;
  protected TextView upNextText;
  protected ImageView upNextImage;

  protected GamePostPagerAdapter parent;
  protected ViewPager viewPager;
  protected int parentPosition;

  protected RelativeLayout trackingPixelFrame = null;

  /**
   * Static and keyed by gamePostId, so the saved top row survives the pager destroying and
   * recreating this fragment; onCreateView resets the entry to 0.
   */
  protected static HashMap<Integer,Integer> scrollPos = new HashMap<Integer,Integer>();
  /**
   * Top edge in pixels of the first visible row as returned by getTop; onResume scrolls by its
   * negation to line that row up again.
   */
  protected static HashMap<Integer,Integer> scrollOffset = new HashMap<Integer,Integer>();

  public void setGamePostModel(GamePostModel model) {
    gamePostModel = model;
  }

  public void setShowGameLink(boolean showGameLink) {
    this.showGameLink = showGameLink;
  }

  /**
   * Safe to call before or after the view exists: onCreateView reads the field, and an adapter
   * that already exists is updated at once.
   */
  public void setIsPlaylist(boolean isPlaylist) {
    this.isPlaylist = isPlaylist;
    if (gamePostAdapter != null) {
      gamePostAdapter.setIsPlaylist(this.isPlaylist);
    }
  }

  public NewGamePostMediaAdapter getAdapter() {
    return gamePostAdapter;
  }

  /**
   * The video position is stored only while this page is the user-visible one, so pages in the
   * background save just the model.
   */
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putSerializable("game_post_model", gamePostModel);
    if (gamePostAdapter != null && getUserVisibleHint()) {
      bundle.putInt("video_position", gamePostAdapter.getVideoPosition());
    }
  }

  /**
   * Arguments are parsed as soon as they are set, so the model and position are ready before
   * onCreateView runs.
   */
  public void setArguments(Bundle bundle) {
    super.setArguments(bundle);
    handleArguments(bundle);
  }

  /**
   * Shared by setArguments and the saved-state path in onCreateView; missing keys give 0 for both
   * ads played and video position.
   */
  protected void handleArguments(Bundle bundle) {
    if (bundle != null) {
      gamePostModel = (GamePostModel) bundle.getSerializable("game_post_model");
      adsPlayed = bundle.getInt("ads_played", 0);
      videoPosition = bundle.getInt("video_position", 0);
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Activity activity = getActivity();
    // The next-game lookups below need the pager adapter, so without it no view is built.
    if (activity == null || parent == null) {
      return null;
    }

    // Saved state is applied after the arguments, so its values win.
    if (savedInstanceState != null) {
      handleArguments(savedInstanceState);
    }

    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.game_post_fragment, container, false);
    layoutMgr = new CustomLinearLayoutManager(activity);
    
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    gamePostAdapter = new NewGamePostMediaAdapter((SSActivity)activity, layoutMgr);
    gamePostAdapter.setIsPlaylist(isPlaylist);
    gamePostAdapter.setVideoPosition(videoPosition);
    gamePostAdapter.setVideoFullscreen(videoFullscreen);
    gamePostAdapter.setShowGameLink(showGameLink);
    recyclerView.setAdapter(gamePostAdapter);
    recyclerView.setLayoutManager(layoutMgr);

    upNextText = (TextView) rootView.findViewById(R.id.up_next_text);
    upNextImage = (ImageView) rootView.findViewById(R.id.up_next_image);
    upNextArea = (LinearLayout) rootView.findViewById(R.id.up_next_area);
    trackingPixelFrame = (RelativeLayout) rootView.findViewById(R.id.track_pixel_frame);
    // Neighbouring ids come from the pager adapter by this page's index; a null or 0 id is treated
    // below as no next item.
    final Integer nextGameId = parent.getNextGameId(parentPosition);
    gamePostAdapter.setNextGameId(nextGameId);
    gamePostAdapter.setParent(this);

    if (!isPlaylist) {
      upNextArea.setVisibility(View.GONE);
    } else {
      upNextArea.setVisibility(View.VISIBLE);
      upNextArea.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            advance();
          }
      });
    }

    zoomedImageView = (ImageView) rootView.findViewById(R.id.zoomed_image_view);
    gamePostAdapter.setGamePostModel(gamePostModel, zoomedImageView, upNextArea, upNextText);
    gamePostAdapter.setOnScrollDownListener(new NewGamePostMediaAdapter.OnScrollDownListener() {
        public void onScrollDown() {
          if (recyclerView != null) {
            recyclerView.scrollToPosition(gamePostAdapter.getItemCount()-1);
          }
        }
    });

    SSAPI api = ((SSActivity)activity).getApp().getApi();
    // The banner text needs both team names, and if either lookup is empty the banner is hidden
    // even in playlist mode; e.g. names "abc" and "xyz" give "Up Next: ABC vs XYZ".
    if (nextGameId != null && nextGameId != 0) {
      Map<String,Object> keys = new HashMap<String,Object>();
      keys.put("gameId", nextGameId);
      String homeTeam = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", keys);
      String awayTeam = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", keys);
      if (!TextUtils.isEmpty(homeTeam) && !TextUtils.isEmpty(awayTeam)) {
        upNextText.setText("Up Next: " + homeTeam.toUpperCase() + " vs " + awayTeam.toUpperCase());
      } else {
        upNextArea.setVisibility(View.GONE);
      }
    } else {
      upNextArea.setVisibility(View.GONE);
    }

    Integer nextGamePostId = parent.getNextGamePostId(parentPosition);
    gamePostAdapter.setNextGamePostId(nextGamePostId);
    if (nextGamePostId != null && nextGamePostId != 0) {
      Map<String,Object> keys = new HashMap<String,Object>();
      keys.put("gamePostId", nextGamePostId);
      String bgImage = api.collectionMan.getValueAsString("gamePost/composite/backgroundPictureThumbnailUrl", keys);
      // The background thumbnail falls back to the video thumbnail; with neither, only the image
      // is hidden and the text stays.
      if (TextUtils.isEmpty(bgImage)) {
        bgImage = api.collectionMan.getValueAsString("gamePost/composite/videoThumbnailUrl", keys);
      }
      if (TextUtils.isEmpty(bgImage)) {
        upNextImage.setVisibility(View.GONE);
      } else {
        upNextImage.setVisibility(View.VISIBLE);
        Picasso.with(activity).load(bgImage).into(upNextImage);
      }
    }

    // Reset for every new view, so the onResume that follows scrolls to the top until onPause
    // stores a newer position.
    scrollPos.put(gamePostModel.gamePostId, 0);
    scrollOffset.put(gamePostModel.gamePostId, 0);

    if (activity != null) {
      // Refresh the game link shortly after the view has been laid out
      upNextArea.postDelayed(new Runnable() {
        public void run() {
          // The null check covers cleanup having run during the 500 ms delay.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (gamePostAdapter != null) {
                gamePostAdapter.refreshGameLink();
              }
            }
          });
        }
      }, 500);
    }

    return rootView;
  }

  public void advance() {
    if (viewPager != null && parent != null) {
      // Wraps around: on the last of five pages, position 4 gives nextIndex 5, which equals
      // getCount and becomes 0.
      int nextIndex = parentPosition + 1;
      if (nextIndex >= parent.getCount()) {
        nextIndex = 0;
      }
      viewPager.setCurrentItem(nextIndex);
    }
  }

  public void setViewPager(ViewPager pager) {
    viewPager = pager;
  }

  /**
   * Must be called before onCreateView; position is this page's index in the pager adapter and
   * drives both the next-item lookups and advance.
   */
  public void setParentIndex(GamePostPagerAdapter parent, int position) {
    this.parent = parent;
    this.parentPosition = position;
  }

  public void cancelFullscreen() {
    if (gamePostAdapter != null) {
      gamePostAdapter.cancelFullscreen();
    }
  }

  public int getVideoPosition() {
    if (gamePostAdapter != null) {
      return gamePostAdapter.getVideoPosition();
    }
    return 0;
  }

  public void setVideoPosition(int pos) {
    if (gamePostAdapter != null) {
      gamePostAdapter.setVideoPosition(pos);
    }
  }

  public void setIsSelected(boolean isSelected) {
    if (gamePostAdapter != null) {
      gamePostAdapter.setIsSelected(isSelected);
    }
  }

  public void pause() {
    if (gamePostAdapter != null) {
      gamePostAdapter.pause();
    }
  }

  public void play() {
    if (gamePostAdapter != null) {
      gamePostAdapter.play();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (recyclerView != null) {
      // First jumps to the saved row, then after 200 ms applies the negated offset: a row saved
      // with top -120 is scrolled by 120 so it sits partly off-screen again.
      Integer pos = scrollPos.get(gamePostModel.gamePostId);
      if (pos != null) {
        recyclerView.scrollToPosition(pos);
      }
      recyclerView.postDelayed(new Runnable() {
        public void run() {
          if (gamePostModel != null) {
            Integer offset = scrollOffset.get(gamePostModel.gamePostId);
            if (offset != null && recyclerView != null) {
              recyclerView.scrollBy(0, -offset);
            }
          }
        }
      }, 200);
    }
  }

  public void restart() {
    if (gamePostAdapter != null) {
      final Activity activity = getActivity();
      if (activity != null) {
        // Rebinding every row is posted to the UI thread; nothing happens while the fragment has
        // no activity.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            gamePostAdapter.notifyDataSetChanged();
          }
        });
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (recyclerView != null) {
      // Child 0 is the topmost laid-out row, and its adapter position and top edge (negative when
      // partly scrolled off) are what onResume replays.
      View topChild = recyclerView.getChildAt(0);
      if (topChild != null) {
        int topChidldIndex = recyclerView.getChildAdapterPosition(topChild);
        int topOffset = topChild.getTop();
        scrollPos.put(gamePostModel.gamePostId, topChidldIndex);
        scrollOffset.put(gamePostModel.gamePostId, topOffset);
      }
    }
  }

  /**
   * Releases the adapter and views and drops the pager references; afterwards the forwarding
   * methods do nothing because they check the adapter for null.
   */
  public void cleanup() {
    parent = null;
    viewPager = null;
    if (gamePostAdapter != null) {
      gamePostAdapter.cleanup();
    }
    if (recyclerView != null) {
      recyclerView.setAdapter(null);
    }
    gamePostModel = null;
    recyclerView = null;
    gamePostAdapter = null;
    zoomedImageView = null;
    layoutMgr = null;
    upNextText = null;
    if (upNextImage != null) {
      upNextImage.setImageBitmap(null);
    }
    upNextImage = null;
    upNextArea = null;
  }

  /**
   * True when the adapter consumed the back press, false when there is no adapter or it declined.
   */
  public boolean onBackPressed() {
    if (gamePostAdapter == null) {
      return false;
    }
    return gamePostAdapter.onBackPressed();
  }
}
