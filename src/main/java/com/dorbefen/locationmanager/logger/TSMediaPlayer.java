/*
 * Looks up a raw resource whose name equals the action and plays it once through a new
 * MediaPlayer; an action with no matching sound is ignored.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's raw sound named by a debug action, when the app has one.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    public void debug(Context context, String action) {
        // getIdentifier returns 0 when no raw resource has that name, so nothing is created or
        // played.
        int sound = context.getResources().getIdentifier(action, "raw", context.getPackageName());
        if (sound == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, sound);
        if (player != null) {
            // debug keeps no reference to the player, so the player releases itself when playback
            // ends.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
