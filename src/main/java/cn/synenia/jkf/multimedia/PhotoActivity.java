/*
 * Browses photos by folder. setupContent shows a spinner and asks multimediaManager for folders;
 * the callback is posted to the UI thread and, on its first arrival only, hides the spinner and
 * selects folder 0. Selecting a folder caches and re-shares its photo list, sets the title and
 * feeds the adapters. A check box switches between a 4-column grid (unchecked) and a list
 * (checked), and each adapter is built on first use. A folder dialog, built once, picks another
 * folder, and a photo tap opens the player with its position.
 */
package cn.synenia.jkf.multimedia;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.multimedia.adapter.PhotoChartAdapter;
import cn.synenia.jkf.multimedia.adapter.PhotoListAdapter;
import cn.synenia.jkf.multimedia.bean.BaseBean;
import cn.synenia.jkf.multimedia.bean.FolderBean;
import cn.synenia.jkf.multimedia.bean.PhotoBean;
import cn.synenia.jkf.multimedia.dialog.PhotoFolderDialog;
import cn.synenia.jkf.multimedia.play.PhotoPlayActivity;

import java.util.List;

import callbacks.BeanCallback;

import media.FolderCallback;

import app.attrs.DrawableIds;
import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.ViewIds;

public class PhotoActivity extends BaseMultimediaActivity {
    private TextView folderNameText;
    private View backView;
    private View folderSwitchView;
    private TextView switchHintText;
    private CheckBox viewToggle;
    private RecyclerView recyclerView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private ImageView loadingIcon;
    private PhotoChartAdapter gridAdapter;
    private PhotoListAdapter listAdapter;
    /**
     * Time of the last accepted photo tap in ms; onResume also sets it, so the 1500 ms guard
     * applies right after returning to the screen.
     */
    private long lastClickTime = 0;
    private List folderList;
    private PhotoFolderDialog folderDialog;
    private View folderSelectView;
    /**
     * -1 means no folder has been chosen yet, so the first selectFolder(0) is not taken for a
     * repeat.
     */
    private int currentFolderIndex = -1;
    /**
     * Becomes true on the first folder callback even if it brings no folders; until then the
     * folder views and the view toggle do nothing.
     */
    private boolean folderLoaded = false;
    private List photoList;

    private final FolderCallback folderCallback;
    private BeanCallback photoItemListener;
    private PhotoFolderDialog.OnFolderSelectListener folderSelectListener;

    /**
     * folderCallback is final, so it must be set in the constructor or an initializer. The other
     * listeners are set alongside it, before onCreate runs setupContent.
     */
    public PhotoActivity() {
        folderCallback = (list) -> {
            dispatchFolders(list);
        };

        photoItemListener = new BeanCallback() {
            @Override
            public void onItemResult(BaseBean bean, int position) {
                // Taps less than 1500 ms after the last accepted one are dropped: with the last at
                // 10000 ms, a tap at 11200 is ignored and one at 11500 is taken.
                if (System.currentTimeMillis() - lastClickTime < 1500) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                if (bean instanceof PhotoBean) {
                    Intent intent = new Intent(PhotoActivity.this, PhotoPlayActivity.class);
                    // Only the position is passed; the photo list went to
                    // multimediaManager.setCachedPhotos when the folder was selected.
                    intent.putExtra("intent_position", position);
                    startActivity(intent);
                }
            }
        };

        folderSelectListener = (index) -> {
            selectFolder(index);
        };
    }

    private void initViews(View view) {
        this.folderNameText = view.findViewById(ViewIds.tv_photo_folder);
        this.switchHintText = view.findViewById(ViewIds.tv_switch_hint);
        this.viewToggle = view.findViewById(ViewIds.cb_view_mode);
        this.recyclerView = view.findViewById(ViewIds.rv_photo);
        this.emptyIcon = view.findViewById(ViewIds.iv_photo_empty);
        this.emptyText = view.findViewById(ViewIds.tv_photo_empty);
        this.loadingIcon = view.findViewById(ViewIds.iv_loading);
        this.backView = view.findViewById(ViewIds.iv_back);
        this.folderSwitchView = view.findViewById(ViewIds.folder_switch);
        this.folderSelectView = view.findViewById(ViewIds.folder_select);
        this.backView.setOnClickListener(view1 -> onViewClick(view1));
        this.folderSwitchView.setOnClickListener(view1 -> onViewClick(view1));
        this.folderSelectView.setOnClickListener(view1 -> onViewClick(view1));
        this.viewToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onViewModeChanged(buttonView, isChecked));
    }

    /**
     * Does nothing before folders load, for an out-of-range index, or for the folder already
     * shown. On the first call from onFolderLoaded both adapters are still null, so only the
     * cache, share and title change here.
     */
    private void selectFolder(int index) {
        if (this.folderLoaded && index != this.currentFolderIndex && index >= 0 && index < this.folderList.size()) {
            // The index is recorded before the list is checked, so a folder whose list is null
            // still counts as current and picking it again does nothing.
            this.currentFolderIndex = index;
            FolderBean folder = (FolderBean) this.folderList.get(index);
            this.photoList = folder.getResourceList();
            if (this.photoList != null) {
                this.multimediaManager.setCachedPhotos(this.photoList);
                this.fileShareService.resetAndShare(this.photoList);
                this.folderNameText.setText(getString(StringIds.photo_folder_title, folder.getName(), folder.getResourceCount()));
                if (this.listAdapter != null) {
                    this.listAdapter.setData(this.photoList);
                }
                if (this.gridAdapter != null) {
                    this.gridAdapter.setData(this.photoList);
                }
                // An empty folder shows the empty state, which a folder with photos takes away
                // again. Otherwise only the adapter for the checked mode is refreshed; the other
                // is refilled when the user switches to it.
                this.viewToggle.setEnabled(true);
                this.emptyIcon.setVisibility(View.GONE);
                this.emptyText.setVisibility(View.GONE);
                if (this.photoList.isEmpty()) {
                    showEmptyState();
                    return;
                } else if (this.viewToggle.isChecked()) {
                    if (this.listAdapter != null) {
                        this.listAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    if (this.gridAdapter != null) {
                        this.gridAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
            }
            // Reached only when the folder's resource list is null.
            showEmptyState();
        }
    }

    private void hideLoading() {
        // Dropping the drawable releases the loading image.
        this.loadingIcon.setVisibility(View.GONE);
        this.loadingIcon.setImageDrawable(null);
    }

    /**
     * Hides the spinner on every call, but only the first call does anything else. A null or empty
     * folder list sets folderLoaded yet selects nothing, so no adapter is built.
     */
    private void onFolderLoaded(List folders) {
        hideLoading();
        if (!this.folderLoaded) {
            this.folderLoaded = true;
            if (folders != null && !folders.isEmpty()) {
                this.folderList = folders;
                selectFolder(0);
                // selectFolder only refreshes adapters that already exist, so the first adapter is
                // built and attached here for the current toggle state.
                if (this.viewToggle.isChecked()) {
                    showListView();
                } else {
                    showGridView();
                }
            }
        }
    }

    private void handleFolders(List list) {
        onFolderLoaded(list);
    }

    /**
     * Posting to the UI thread lets loadFolders deliver its callback on any thread before views
     * are touched.
     */
    private void dispatchFolders(List list) {
        runOnUiThread(() -> handleFolders(list));
    }

    private void onViewClick(View v) {
        int id = v.getId();
        if (id == ViewIds.iv_back) {
            finish();
        } else if ((id == ViewIds.folder_switch || id == ViewIds.folder_select) && this.folderLoaded) {
            // Built once with the folderList held at that moment, then reused for later opens.
            if (this.folderDialog == null) {
                this.folderDialog = new PhotoFolderDialog(this, this.folderList);
                this.folderDialog.setListener(this.folderSelectListener);
            }
            this.folderDialog.show();
        }
    }

    private void showGridView() {
        if (this.folderLoaded && this.photoList != null) {
            this.switchHintText.setVisibility(View.VISIBLE);
            if (this.gridAdapter == null) {
                this.gridAdapter = new PhotoChartAdapter(this, this.photoList);
                this.gridAdapter.setOnItemClickListener(this.photoItemListener);
            } else {
                this.gridAdapter.setData(this.photoList);
            }
            // Sets a new layout manager on each switch because grid and list need different ones
            // on the same RecyclerView. The switch hint shows only in grid mode.
            this.recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            this.recyclerView.setAdapter(this.gridAdapter);
            this.gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors showGridView with a one-column LinearLayoutManager and the switch hint hidden.
     */
    private void showListView() {
        if (this.folderLoaded && this.photoList != null) {
            this.switchHintText.setVisibility(View.GONE);
            if (this.listAdapter == null) {
                this.listAdapter = new PhotoListAdapter(this, this.photoList);
                this.listAdapter.setOnItemClickListener(this.photoItemListener);
            } else {
                this.listAdapter.setData(this.photoList);
            }
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.recyclerView.setAdapter(this.listAdapter);
            this.listAdapter.notifyDataSetChanged();
        }
    }

    private void showEmptyState() {
        // Disabling the toggle stops view switching while there is nothing to show; selectFolder
        // enables it again.
        this.viewToggle.setEnabled(false);
        this.emptyIcon.setVisibility(View.VISIBLE);
        this.emptyText.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        this.loadingIcon.setVisibility(View.VISIBLE);
        this.loadingIcon.setImageDrawable(getResources().getDrawable(DrawableIds.loading, null));
    }

    @Override
    void setupContent() {
        setContentView(LayoutIds.activity_photo);
        initViews(getWindow().getDecorView());
        showLoading();
        // Answers through folderCallback; until then folderLoaded stays false.
        this.multimediaManager.loadFolders(this.folderCallback);
        this.recyclerView.setHasFixedSize(true);
        // Keeps up to five off-screen item views ready for reuse; fixed size tells RecyclerView
        // that item changes do not resize it.
        this.recyclerView.setItemViewCacheSize(5);
    }

    public void onViewModeChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showListView();
        } else {
            showGridView();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the cached photos before super.onDestroy clears the shares and drops the
        // processor.
        this.multimediaManager.clearCache();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        this.lastClickTime = System.currentTimeMillis();
        super.onResume();
    }
}
