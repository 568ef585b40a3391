/*
 * Shows one onboarding page: the layout named by the arguments, with a text label and a looping
 * video with no controller, played from a packaged app resource. The arguments must be set before
 * the view is created, since they supply the layout id, video resource id and text. pause and
 * unpause hide or show the video as they stop or restart it.
 */
package com.velnemex.velnemex.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.velnemex.velnemex.R;

public class OnboardVideoPage extends Fragment {
  public int layoutId;
  public int videoId;
  public String displayText;
  protected VideoView videoView;

  public void setArguments(Bundle bundle) {
    super.setArguments(bundle);
    if (bundle != null) {
      layoutId = bundle.getInt("layout_id");
      videoId = bundle.getInt("video_id");
      displayText = bundle.getString("display_text");
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(layoutId, container, false);
    final Activity activity = getActivity();

    // Fill in the text
    TextView text = (TextView) view.findViewById(R.id.text);
    text.setText(displayText);

    // Set up the video
    if (activity != null) {
      videoView = (VideoView) view.findViewById(R.id.video_view);
      videoView.setMediaController(null);
      Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + videoId);
      videoView.setVideoURI(uri);
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
          // Looping needs the MediaPlayer, which VideoView hands over only once the video is
          // prepared.
          mp.setLooping(true);
        }
      });
      videoView.start();
    }

    return view;
  }

  public void pause() {
    if (videoView != null) {
      videoView.setVisibility(View.INVISIBLE);
      videoView.pause();
    }
  }

  public void unpause() {
    if (videoView != null) {
      videoView.setVisibility(View.VISIBLE);
      videoView.start();
    }
  }
}
