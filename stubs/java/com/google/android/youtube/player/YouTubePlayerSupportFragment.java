// Plain stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment
// (com.google.android.youtube.player), not the real library. It holds only the members this app calls:
// it plays nothing and shows the cued video id as text ("Vidéo : <id>").
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView mTextView;
    private String mVideoId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTextView = new TextView(getActivity());
        mTextView.setGravity(Gravity.CENTER);
        showVideoId();
        return mTextView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTextView = null;
    }

    /**
     * Answers at once with a player that shows the cued video id.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void cueVideo(String videoId) {
                mVideoId = videoId;
                showVideoId();
            }
        }, false);
    }

    private void showVideoId() {
        if (mTextView != null && mVideoId != null) {
            mTextView.setText("Vidéo : " + mVideoId);
        }
    }
}
