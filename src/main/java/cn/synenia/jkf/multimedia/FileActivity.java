/*
 * Lists documents from multimediaManager and shares that list through fileShareService. Tapping a
 * FileBean starts an asynchronous share, after a confirmation dialog unless the user has turned
 * that reminder off in AppSettings. The session server reports a share starting or failing through
 * fileShareListener, which is registered at the end of setupContent and removed in onDestroy. Each
 * report becomes a short toast.
 */
package cn.synenia.jkf.multimedia;

import session.FileShareProcessor;
import session.SessionManager;

import app.utils.ToastUtils;

import app.settings.AppSettings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.multimedia.adapter.FileListAdapter;
import cn.synenia.jkf.multimedia.bean.BaseBean;
import cn.synenia.jkf.multimedia.bean.FileBean;
import cn.synenia.jkf.multimedia.dialog.FileShareTipDialog;

import java.util.ArrayList;
import java.util.List;

import callbacks.BeanCallback;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;
import app.attrs.StringIds;

public class FileActivity extends BaseMultimediaActivity {
    private View backView;
    private RecyclerView recyclerView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private TextView titleText;
    private List fileList = new ArrayList();
    private BeanCallback  itemClickListener = new BeanCallback() {
        // Runs from the dialog's listener with the position and bean captured at tap time.
        private void startShare(int pos, BaseBean bean) {
            fileShareService.shareFileAsync(FileActivity.this, pos, bean.getName(), 3004);
        }

        @Override
        public void onItemResult(BaseBean bean, int position) {
            if (bean instanceof FileBean) {
                // With the reminder off, the share starts at once and no dialog is built.
                boolean isNotRemind = AppSettings.getInstance(FileActivity.this).isFileShareNotRemind();
                if (isNotRemind) {
                    fileShareService.shareFileAsync(FileActivity.this, position, bean.getName(), 3004);
                    return;
                }
                FileShareTipDialog dialog = new FileShareTipDialog(FileActivity.this);
                // On this path the share starts only when the dialog invokes this listener.
                dialog.setListener(() -> startShare(position, bean));
                dialog.show();
            }
        }
    };

    /**
     * Posting through runOnUiThread lets the server report from any thread while the toasts still
     * show on the UI thread.
     */
    private FileShareProcessor fileShareListener = new FileShareProcessor() {
        private void showShareFailed() {
            ToastUtils.showShortToast(FileActivity.this, FileActivity.this.getString(StringIds.file_share_failed));
        }

        private void showShareStarted() {
            ToastUtils.showShortToast(FileActivity.this, FileActivity.this.getString(StringIds.file_share_started));
        }

        @Override
        public void onShareStarted() {
            FileActivity.this.runOnUiThread(() -> showShareStarted());
        }

        @Override
        public void onShareFailed() {
            FileActivity.this.runOnUiThread(() -> showShareFailed());
        }
    };

    private void initViews(View view) {
        titleText = view.findViewById(ViewIds.tv_file_title);
        recyclerView = view.findViewById(ViewIds.rv_file);
        emptyIcon = view.findViewById(ViewIds.iv_file_empty);
        emptyText = view.findViewById(ViewIds.tv_file_empty);
        backView = view.findViewById(ViewIds.iv_back);
        backView.setOnClickListener(view1 -> onBackClick(view1));
    }

    private void onBackClick(View v) {
        finish();
    }

    @Override
    void setupContent() {
        setContentView(LayoutIds.activity_file);
        initViews(getWindow().getDecorView());
        fileList = multimediaManager.loadDocuments(this);
        fileShareService.resetAndShare(fileList);
        // An empty list shows the empty icon and text and leaves the RecyclerView without an
        // adapter.
        if (fileList.size() == 0) {
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            FileListAdapter adapter = new FileListAdapter(this, fileList);
            adapter.setOnItemClickListener(itemClickListener);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }

        // Replaces whatever FileShareProcessor the server held; onDestroy sets it back to null.
        SessionManager.getInstance().getServer().setFileShareProcessor(fileShareListener);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, which clears the shares and drops the base processor.
        SessionManager.getInstance().getServer().setFileShareProcessor(null);
        super.onDestroy();
    }
}
