/*
 * Singleton for media files: getDuration reads metadata through a short-lived retriever, while
 * play keeps one MediaPlayer in a field. Only one clip plays at a time, because play and the
 * completion callback both go through stop, which releases the player and clears the field.
 * prepare is synchronous, so play blocks the calling thread until the source is ready.
 */
package top.norbetia.ptdx.help;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

/**
 * 音视频：时长与播放
 */
public class MediaHelp {

    private static volatile MediaHelp instance = null;

    private MediaPlayer mediaPlayer;

    public static MediaHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (MediaHelp.class) {
                if (instance == null) {
                    instance = new MediaHelp();
                }
            }
        }
        return instance;
    }

    /**
     * Duration of the audio or video file in whole seconds (rounded), 0 when it cannot be read.
     */
    public int getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is milliseconds as text: "2500" gives 2.5, which rounds to 3, and
            // "1499" gives 1.
            return duration == null ? 0 : Math.round(Long.parseLong(duration) / 1000f);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                // release in finally frees the native retriever on both the success and error
                // paths; a failure of release itself is only logged.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the file, stopping what was playing before. The listener (may be null) is told when
     * it ends.
     */
    public void play(String path, MediaPlayer.OnCompletionListener listener) {
        stop();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(mp -> {
                stop();
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a partly built player, so the field does not keep one that failed to
            // prepare.
            stop();
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
