/*
 * Base for the media screens. onCreate fetches the shared MediaRepository and FileShareService,
 * then registers a processor on the session server that closes the screen on close or exit
 * requests. Only after that does it call the subclass's setupContent. onDestroy clears the shares
 * and unregisters the processor.
 */
package cn.synenia.jkf.multimedia;

import session.BaseMultimediaProcessor;
import session.SessionManager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.share.FileShareService;

import media.MediaRepository;

import app.attrs.ColorIds;

import app.utils.AppUtils;

public abstract class BaseMultimediaActivity extends AppCompatActivity {
    /**
     * Package-private so the subclasses use them directly; both stay null until onCreate.
     */
    MediaRepository multimediaManager;
    FileShareService fileShareService;
    private BaseMultimediaProcessor processorCallback = new BaseMultimediaProcessor() {
        @Override
        public void onCloseRequested() {
            // Skipping when the screen is already finishing or destroyed keeps a second request
            // from calling finish again.
            if (!isDestroyed() && !isFinishing()) {
                finish();
            }
        }

        @Override
        public void onExitRequested() {
            if (!isDestroyed() && !isFinishing()) {
                finish();
            }
        }
    };

    abstract void setupContent();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.setTransparentStatusBar(this, ColorIds.status_bar);
        this.multimediaManager = MediaRepository.getInstance(getApplicationContext());
        this.fileShareService = FileShareService.getInstance();
        SessionManager.getInstance().getServer().setBaseMultimediaProcessor(this.processorCallback);
        // Runs last, after multimediaManager and fileShareService are set, since subclasses use both.
        setupContent();
    }

    @Override
    protected void onDestroy() {
        this.fileShareService.clearShares();
        SessionManager.getInstance().getServer().setBaseMultimediaProcessor(null);
        super.onDestroy();
    }
}
