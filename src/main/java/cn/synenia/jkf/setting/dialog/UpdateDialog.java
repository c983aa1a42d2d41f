/*
 * Checks for a newer app build and, when the user confirms, starts its download through the shared
 * ApkUpdater. onCreate registers a download listener, then either shows "no update" straight away
 * for product 1013 or sends an UpdateChecker request. The response decides which show method runs;
 * each one sets the canUpdate field and the message. All of them except showUpdateAvailable also
 * relabel the confirm button as close. Confirm then either starts the download or dismisses,
 * depending on canUpdate and pendingUpdate.
 */
package cn.synenia.jkf.setting.dialog;

import app.attrs.BaseApplication;
import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.StyleIds;
import app.attrs.ViewIds;
import app.settings.AppSettings;
import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ByteUtils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import cn.synenia.jkf.utils.update.ApkUpdater;
import cn.synenia.jkf.utils.update.UpdateChecker;
import cn.synenia.jkf.utils.update.UpdateInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateDialog extends AppCompatDialog {
    /**
     * True only between showUpdateAvailable and the next show call; it decides whether confirm
     * downloads.
     */
    private boolean canUpdate = false;
    /**
     * Counts taps on the message for this dialog instance only, starting at 0 each time a dialog
     * is created.
     */
    private int clickCount = 0;
    /**
     * Body of the update-check response. It may be null or carry a non-zero code; then it is never
     * downloaded, because canUpdate stays false.
     */
    private UpdateInfo pendingUpdate;
    private TextView messageView;
    private Button cancelButton;
    private Button confirmButton;

    private Context context;
    private ApkUpdater updateManager;

    public UpdateDialog(Context context, ApkUpdater updateManager) {
        super(context, StyleIds.dialog);
        this.context = context;
        this.updateManager = updateManager;
    }

    private void bindViews(View rootView) {
        messageView = rootView.findViewById(ViewIds.updateMessage);
        cancelButton = rootView.findViewById(ViewIds.updateCancel);
        confirmButton = rootView.findViewById(ViewIds.updateConfirm);

        cancelButton.setOnClickListener(v -> onViewClick(v));
        confirmButton.setOnClickListener(v -> onViewClick(v));
        messageView.setOnClickListener(v -> onViewClick(v));

    }

    private void onViewClick(View v) {
        int id = v.getId();
        if (id == ViewIds.updateCancel) {
            dismiss();
        } else if (id == ViewIds.updateConfirm) {
            // With no update available, confirm just closes. With one, it starts the download and
            // switches to the started message; that also clears canUpdate, so a second tap
            // dismisses instead of downloading again.
            if (!canUpdate || pendingUpdate == null) {
                dismiss();
            } else {
                updateManager.startDownload(pendingUpdate);
                showUpdateNow();
            }
        } else if (id == ViewIds.updateMessage) {
            // six clicks on the message turn the flag on
            Log.d("UpdateDialog", "clickCount: " + clickCount);
            // Pre-increment: taps one to five set the flag false, and the sixth and every later
            // tap set it true. The flag is a static on BaseApplication, so it outlives this
            // dialog.
            if (++clickCount >= 6) {
                BaseApplication.initialized = true;
            } else {
                BaseApplication.initialized = false;
            }
        }
    }

    private void showUpdateNow() {
        canUpdate = false;
        messageView.setText(context.getString(StringIds.updateStarted));
        confirmButton.setText(context.getString(StringIds.dialogClose));
    }

    private void showDownloadError() {
        canUpdate = false;
        messageView.setText(context.getString(StringIds.updateDownloadFailed));
        confirmButton.setText(context.getString(StringIds.dialogClose));
    }

    private void showCheckError() {
        canUpdate = false;
        messageView.setText(context.getString(StringIds.updateCheckFailed));
        confirmButton.setText(context.getString(StringIds.dialogClose));
    }

    private void showNoUpdate() {
        canUpdate = false;
        messageView.setText(context.getString(StringIds.updateNotAvailable));
        confirmButton.setText(context.getString(StringIds.dialogClose));
    }

    private void showUpdateAvailable() {
        canUpdate = true;
        // Leaves the confirm button's label unchanged, unlike the other show methods.
        messageView.setText(context.getString(StringIds.updateAvailable));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialogUpdate);

        View rootView = getWindow().getDecorView();
        bindViews(rootView);

        // Lets the message view receive taps for the six-tap counter in onViewClick.
        messageView.setClickable(true);
        // Download results from the shared updater close this dialog on success or switch it to
        // the download-failed message.
        updateManager.setListener(new ApkUpdater.DownloadListener() {
            @Override
            public void onSuccess() {
                dismiss();
            }

            @Override
            public void onFailure() {
                showDownloadError();
            }
        });

        // Product 1013 skips the network check entirely and reports no update.
        boolean is1013 = AppConfig.isProduct1013();
        if (is1013) {
            showNoUpdate();
            cancelButton.setEnabled(true);
            confirmButton.setEnabled(true);
        } else {
            UpdateChecker checker = new UpdateChecker(context);
            Call call = checker.checkUpdate();

            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Results that arrive after the dialog was dismissed are ignored, apart from
                    // the button enabling below.
                    if (isShowing()) {
                        pendingUpdate = (UpdateInfo) response.body();
                        // A missing body or a non-zero code counts as a failed check.
                        if (pendingUpdate == null || pendingUpdate.getCode() != 0) {
                            showCheckError();
                        } else {
                            // This local shadows the field, which is set only through
                            // showUpdateAvailable. The remote version must pass
                            // ByteUtils.isNumeric and parse to an integer above the installed
                            // version code; for example, "12" against an installed 11 offers an
                            // update, while "11" does not.
                            boolean canUpdate = ByteUtils.isNumeric(pendingUpdate.getVersion())
                                    && Integer.parseInt(pendingUpdate.getVersion()) > AppUtils.getVersionCode(context);
                            if (canUpdate) {
                                // The offered version info is saved to AppSettings before the
                                // dialog shows it as available.
                                AppSettings.getInstance(context).setLastVersionInfo(pendingUpdate);
                                showUpdateAvailable();
                            } else {
                                showNoUpdate();
                            }
                        }
                        cancelButton.setEnabled(true);
                        confirmButton.setEnabled(true);
                    }
                    cancelButton.setEnabled(true);
                    confirmButton.setEnabled(true);
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // A request that fails outright shows the check-failed message and enables
                    // both buttons so the dialog can be closed.
                    showCheckError();
                    cancelButton.setEnabled(true);
                    confirmButton.setEnabled(true);
                }
            });
        }
    }
}
