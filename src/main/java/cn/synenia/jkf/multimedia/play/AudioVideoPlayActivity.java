/*
 * Plays one audio or video item passed in the intent. It lays out the audio or video variant of
 * the screen, starts the item through the file share service, and turns rewind, forward,
 * play/pause and seek-bar drags into numbered commands. The session manager sends these commands
 * on a pool thread. Play-state, progress and close events come back through a processor callback,
 * which is registered with the session server in onCreate and cleared in onDestroy; progress and
 * state changes are applied on the UI thread. The seeking flag links the two directions by
 * dropping incoming progress while the user drags.
 */
package cn.synenia.jkf.multimedia.play;

import session.MultimediaProcessor;
import session.SessionManager;

import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.synenia.jkf.multimedia.bean.AudioBean;
import cn.synenia.jkf.multimedia.bean.BaseBean;
import cn.synenia.jkf.multimedia.bean.VideoBean;
import cn.synenia.jkf.widget.MarqueeTextView;

import media.MediaRepository;

import app.share.FileShareService;

import app.attrs.ColorIds;
import app.attrs.DrawableIds;
import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.ViewIds;

public class AudioVideoPlayActivity extends AppCompatActivity {

    private TextView statusText;
    private TextView positionText;
    private TextView durationText;
    private TextView titleText;
    private View closeView;
    private CheckBox playCheck;
    private MarqueeTextView nameText;
    private MediaRepository mediaRepository;
    private SeekBar progressBar;
    private SessionManager sessionManager;
    private ImageButton forwardButton;
    private ImageButton rewindButton;
    private FileShareService fileShareService;
    private ThreadPoolManager threadPoolManager;
    private LinearLayout rootLayout;
    private ConstraintLayout audioLayout;
    private RelativeLayout videoLayout;

    private ImageView playIcon;
    private ImageView pauseIcon;
    /**
     * Comes from the intent, with 0 as the default, and is handed to the share service when
     * playback starts.
     */
    private int startPosition;
    /**
     * Taken from the item and used as the seek bar maximum, so progress values share the item's
     * duration units.
     */
    private int duration;

    // 3000 is video, 3001 is audio
    private int mediaType;
    private BaseBean media;

    /**
     * Set only between the start and end of a seek-bar touch; while it is set, incoming progress
     * is ignored so it cannot move the thumb under the user's finger.
     */
    private boolean seeking = false;

    /**
     * Needs mediaType already set, since it picks the audio or video status and name views; it
     * also attaches the click listeners, so it must run again after every setContentView.
     */
    private void bindViews(View view) {
        rootLayout = findViewById(ViewIds.playRoot);
        videoLayout = findViewById(ViewIds.videoLayout);
        audioLayout = findViewById(ViewIds.audioLayout);
        titleText = view.findViewById(ViewIds.playTitle);

        if (mediaType == 3001) {
            statusText = view.findViewById(ViewIds.audioStatus);
            nameText = view.findViewById(ViewIds.audioName);
        } else {
            statusText = view.findViewById(ViewIds.videoStatus);
            nameText = view.findViewById(ViewIds.videoName);
        }

        playCheck = view.findViewById(ViewIds.playPauseCheck);
        rewindButton = view.findViewById(ViewIds.rewindButton);
        forwardButton = view.findViewById(ViewIds.forwardButton);
        progressBar = view.findViewById(ViewIds.playSeekBar);
        positionText = view.findViewById(ViewIds.playPosition);
        durationText = view.findViewById(ViewIds.playDuration);
        playIcon = view.findViewById(ViewIds.audioPlayIcon);
        pauseIcon = view.findViewById(ViewIds.audioPauseIcon);

        closeView = view.findViewById(ViewIds.playClose);

        closeView.setOnClickListener(this::onClick);
        rewindButton.setOnClickListener(this::onClick);
        forwardButton.setOnClickListener(this::onClick);
        playCheck.setOnClickListener(this::onClick);
    }

    /**
     * Applies the seek bar listener and all item-derived labels to whichever views are currently
     * bound, which is why it runs both at start and after a layout swap.
     */
    private void updateViews() {
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic updates alike, so the position label
                // also follows incoming progress.
                positionText.setText(mediaRepository.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Send the position the user dragged to
                byte[] value = new byte[4];
                // Example: a drag released at 1500 posts command 8452 with 1500 written as a
                // 4-byte int; the flag is cleared only after the command is submitted.
                ByteUtils.writeBigEndianInt(seekBar.getProgress(), value, 0);
                postCommand(8452, value, 0);
                seeking = false;
            }
        });

        nameText.setText(media.getName());
        // A mediaType other than the two known values leaves the title empty and duration
        // unchanged, so the seek bar maximum keeps its previous value, which is 0 at first.
        String mediaTypeText = "";
        switch (mediaType) {
            case 3001: {
                mediaTypeText = getString(StringIds.audioTitle);
                rootLayout.setBackground(getDrawable(DrawableIds.audioBackground));
                audioLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);

                // The cast needs the parcelled item to match the type; a mismatch throws
                // ClassCastException.
                AudioBean item = (AudioBean) media;
                durationText.setText(item.getShowDuration());
                duration = item.getDuration();
                break;
            }
            case 3000: {
                mediaTypeText = getString(StringIds.videoTitle);
                rootLayout.setBackground(getDrawable(DrawableIds.videoBackground));
                videoLayout.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.GONE);

                VideoBean item = (VideoBean) media;
                durationText.setText(item.getShowDuration());
                duration = item.getDuration();
                break;
            }
        }

        progressBar.setMax(duration);
        titleText.setText(mediaTypeText);
    }

    /**
     * Both branches make the same call and differ only in the cast, so an unknown type skips the
     * share request entirely.
     */
    private void startPlayback(int position) {
        updateViews();

        switch (mediaType) {
            case 3000: {
                VideoBean item = (VideoBean) media;
                fileShareService.shareFileAsync(this, position, item.getName(), mediaType);
                break;
            }
            case 3001: {
                AudioBean item = (AudioBean) media;
                fileShareService.shareFileAsync(this, position, item.getName(), mediaType);
                break;
            }
        }
    }

    /**
     * A null payload is sent with a data length of 0. Otherwise the array's own length is passed
     * along with the caller's length argument, which every call here sets to 0.
     */
    private void sendCommand(byte[] data, int command, int length) {
        if (data == null) {
            sessionManager.sendMessage(command, null, length, 0);
        } else {
            sessionManager.sendMessage(command, data, length, data.length);
        }
    }

    private void onClick(View view) {
        int id = view.getId();
        // Closing leads to onDestroy, which posts command 8450 and unregisters the processor
        // callback.
        if (id == ViewIds.playClose || id == ViewIds.playExit) {
            finish();
            return;
        }

        byte[] data;
        // Command 8454 rewinds with 0 and forwards with 1
        if (id == ViewIds.rewindButton) {
            data = new byte[4];
            ByteUtils.writeBigEndianInt(0, data, 0);
            postCommand(8454, data, 0);
            return;
        }
        if (id == ViewIds.forwardButton) {
            data = new byte[4];
            ByteUtils.writeBigEndianInt(1, data, 0);
            postCommand(8454, data, 0);
            return;
        }
        // The check box has already toggled when the click arrives, so its new state picks the
        // payload: checked sends 1 and unchecked sends 0. The label and icons change at once, and
        // a later play-state event from the session sets them again.
        if (id == ViewIds.playPauseCheck) {
            data = new byte[4];
            if (playCheck.isChecked()) {
                statusText.setText(getString(StringIds.playStatePlaying));
                ByteUtils.writeBigEndianInt(1, data, 0);

                // The separate play and pause icons are swapped only for audio in the default
                // style.
                if (mediaType == 3001 && !AppConfig.isAlternateStyle()) {
                    playIcon.setVisibility(View.GONE);
                    pauseIcon.setVisibility(View.VISIBLE);
                }
            } else {
                statusText.setText(getString(StringIds.playStatePaused));
                ByteUtils.writeBigEndianInt(0, data, 0);

                if (mediaType == 3001 && !AppConfig.isAlternateStyle()) {
                    playIcon.setVisibility(View.VISIBLE);
                    pauseIcon.setVisibility(View.GONE);
                }
            }

            postCommand(8453, data, 0);
        }

    }

    /**
     * Sending runs on the thread pool, so click and seek handlers return at once; the arguments
     * are reordered to fit sendCommand's data-first signature.
     */
    private void postCommand(int command, byte[] data, int size) {
        threadPoolManager.execute(() -> sendCommand(data, command, size));
    }

    /**
     * Called only when the activity handles the configuration change itself instead of being
     * recreated; it swaps in the layout for the new orientation and rebinds against the new views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(LayoutIds.activityPlayLandscape);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(LayoutIds.activityPlay);
        }
        // An orientation that is neither landscape nor portrait keeps the current layout but still
        // rebinds.
        bindViews(getWindow().getDecorView());

        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPlay);

        Intent intent = getIntent();
        // Missing extras fall back to video (3000) and position 0; the media item has no fallback,
        // and updateViews needs it to be non-null.
        mediaType = intent.getIntExtra("intent_type", 3000);
        media = intent.getParcelableExtra("intent_audios_videos");
        startPosition = intent.getIntExtra("intent_position", 0);

        // Must come after mediaType is read, because bindViews uses it to choose views.
        bindViews(getWindow().getDecorView());
        AppUtils.setTransparentStatusBar(this, ColorIds.status_bar);

        mediaRepository = MediaRepository.getInstance(this);
        fileShareService = FileShareService.getInstance();
        threadPoolManager = ThreadPoolManager.getInstance();
        sessionManager = SessionManager.getInstance();
        // processorCallback is a field initializer, so it already exists when it is registered
        // here.
        sessionManager.getServer().setMultimediaProcessor(processorCallback);

        startPlayback(startPosition);
    }

    @Override
    protected void onDestroy() {
        // The command is only submitted here and runs later on the pool thread, possibly after the
        // activity is gone and the callback is removed.
        postCommand(8450, null, 0);
        sessionManager.getServer().setMultimediaProcessor(null);
        super.onDestroy();
    }

    private MultimediaProcessor processorCallback = new MultimediaProcessor() {

        // Mirrors the play/pause click handling but is driven by the session: 0 shows paused, 1
        // shows playing, and any other value changes nothing.
        private void updatePlayState(int state) {
            if (state == 0) {
                playCheck.setChecked(false);
                statusText.setText(getString(StringIds.playStatePaused));

                if (mediaType == 3001 && !AppConfig.isAlternateStyle()) {
                    playIcon.setVisibility(View.VISIBLE);
                    pauseIcon.setVisibility(View.GONE);
                }
            } else if (state == 1) {
                playCheck.setChecked(true);
                statusText.setText(getString(StringIds.playStatePlaying));

                if (mediaType == 3001 && !AppConfig.isAlternateStyle()) {
                    playIcon.setVisibility(View.GONE);
                    pauseIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        private void updateProgress(int progress) {
            progressBar.setProgress(progress);
        }

        @Override
        public void onPlayStateChanged(int state) {
            // Posting to the UI thread lets this callback be invoked from any thread.
            runOnUiThread(() -> updatePlayState(state));
        }

        @Override
        public void onClose() {
            finish();
        }

        @Override
        public void onFinish() {
            finish();
        }

        @Override
        public void onProgressChanged(int progress) {
            // The seeking check runs before posting, so updates that arrive during a drag are
            // dropped rather than queued.
            if (!seeking) {
                runOnUiThread(() -> updateProgress(progress));
            }
        }
    };
}
