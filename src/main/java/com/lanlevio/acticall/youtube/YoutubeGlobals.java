package com.lanlevio.acticall.youtube;

/**
 * Holds the Youtube API key.
 */
public interface YoutubeGlobals {

    /**
     * The YouTube API key
     */
    String API_KEY = "YOUR_YOUTUBE_API_KEY";
}
