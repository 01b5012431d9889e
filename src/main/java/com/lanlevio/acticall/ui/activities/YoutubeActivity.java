/*
 * Plays a YouTube video described by a Videos object received in the intent under "videos". It
 * shows the video's title, its upload date after "Mise en ligne le" and its description, then
 * initializes the player fragment with this activity as the listener. On success the video is cued
 * unless the player restored itself. On failure, a user-recoverable error opens the library's
 * error dialog and any other error shows a toast. finish fades the root view out over 300 ms on
 * ICE_CREAM_SANDWICH and later.
 */
package com.lanlevio.acticall.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.model.Videos;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public class YoutubeActivity extends ActicallFragmentActivity implements YouTubePlayer.OnInitializedListener {

    private YouTubePlayerSupportFragment mYouTubePlayerFragment;
    private TextView mTextViewTitle;
    private TextView mTextViewDescription;
    private TextView mTextViewDate;
    private Videos videos;
    private View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        root = findViewById(R.id.youtube_root);
        mTextViewTitle = (TextView)findViewById(R.id.youtube_title);
        mTextViewDate = (TextView)findViewById(R.id.youtube_date);
        mTextViewDescription = (TextView)findViewById(R.id.youtube_description);

        // The launching intent must carry extras with a Videos object under "videos"; the views
        // and the later cueVideo call all read from it.
        videos = (Videos) getIntent().getExtras().getSerializable("videos");
        mTextViewTitle.setText(videos.getTitle());
        mTextViewDate.setText("Mise en ligne le " + videos.getDateWithFormat("dd MMM yyyy"));
        mTextViewDescription.setText(videos.getDescription());

        // The player fragment is declared in activity_youtube, so it can be found right after
        // setContentView.
        mYouTubePlayerFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);

        // Initialization is asynchronous; its result arrives in onInitializationSuccess or
        // onInitializationFailure.
        mYouTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When wasRestored is true, the player has brought back its own state, and cueing again
        // would reset it. cueVideo loads the video without starting playback.
        if(!wasRestored) {
            player.cueVideo(videos.getId());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if(errorReason.isUserRecoverableError()) {
            // The library's dialog lets the user resolve the problem; 1 is the request code passed
            // with it.
            errorReason.getErrorDialog(this, 1).show();
        } else {
            // With an error such as NETWORK_ERROR, the toast reads "Error : NETWORK_ERROR".
            String errorMessage = String.format("Error : %s", errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defers the real finish until the alpha fade from 1 to 0 ends or is cancelled; older releases
     * close at once.
     */
    @Override
    public void finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
            alpha.setDuration(300);
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finishActivity();
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    finishActivity();
                }
            });
            alpha.start();
        } else {
            super.finish();
        }
    }

    /**
     * Calls Activity.finish directly, past the fading override, which super.finish() inside the
     * anonymous listener could not reach.
     */
    private void finishActivity() {
        super.finish();
    }
}
