package az.kalxoz.app;

import android.media.MediaPlayer;

/** Bir dəfəlik səs bitəndə pleyeri buraxır. */
final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
    }
}
