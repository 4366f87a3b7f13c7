package com.fenvabex.media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.fenvabex.R;

/**
 * A view that fills its parent and plays one video in it, at a given frame or full screen, with an
 * optional skip button. Rects are in this view's coordinates.
 */
public class WJMoviePlayer extends FrameLayout {

    public interface OnCompletionListener {
        void onCompletion(WJMoviePlayer player);
    }

    private static final String TAG = "WJMoviePlayer";

    private final VideoView videoView;
    private OnCompletionListener onCompletion;
    /**
     * Set by releasePlayer. Once true, pause, resume and finish do nothing, so onCompletion runs
     * at most once.
     */
    private boolean finished;
    private int pausedPosition;

    public WJMoviePlayer(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Plays the file at path; onCompletion runs once, when the video ends, fails or is skipped.
     */
    public void play(String path, OnCompletionListener onCompletion) {
        this.onCompletion = onCompletion;
        // The listeners are set before setVideoPath so that an early failure still reaches finish.
        videoView.setOnCompletionListener(mp -> finish());
        videoView.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "video can't be played: " + path + " (" + what + ", " + extra + ")");
            finish();
            // Returning true marks the error as handled. VideoView then shows no error dialog of
            // its own and does not also call the completion listener.
            return true;
        });
        videoView.setVideoPath(path);
        videoView.start();
    }

    public void setFrame(Rect rect) {
        // No gravity is set, so the margins place the video at rect's top-left in this view.
        LayoutParams params = new LayoutParams(rect.width(), rect.height());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        videoView.setLayoutParams(params);
    }

    public void setFullScreen() {
        setBackgroundResource(R.color.movie_background);
        videoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void pause() {
        if (!finished && videoView.isPlaying()) {
            // Kept for resume(), which seeks back to it.
            pausedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    /**
     * Goes on from where pause() stopped; a finished video stays finished.
     */
    public void resume() {
        if (!finished) {
            // pausedPosition is 0 when pause() has not stored one, and the video then starts from
            // the beginning.
            videoView.seekTo(pausedPosition);
            videoView.start();
        }
    }

    /**
     * Calling this directly ends playback without calling onCompletion.
     */
    public void releasePlayer() {
        finished = true;
        videoView.stopPlayback();
    }

    /**
     * A button with the text at rect that ends the video as if it had completed.
     */
    public void showSkipButtonOnClick(String text, Rect rect) {
        Button skip = new Button(getContext());
        skip.setText(text);
        skip.setBackgroundResource(R.color.movie_skip_background);
        skip.setTextColor(Color.BLACK);
        LayoutParams params = new LayoutParams(rect.width(), rect.height());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        addView(skip, params);
        skip.setOnClickListener(v -> finish());
    }

    private void finish() {
        if (finished) {
            return;
        }
        // releasePlayer sets finished first, so a later completion, error or skip click returns
        // early above.
        releasePlayer();
        if (onCompletion != null) {
            onCompletion.onCompletion(this);
        }
    }
}
