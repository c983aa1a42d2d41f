/*
 * Shows the screenshots in the app's screenshot directory as a large zoomable preview above a
 * horizontal thumbnail strip that snaps one item at a time, and lets the user delete the current
 * picture or request a new screenshot over the session. A scroll listener scales the thumbnails
 * near the centre of the screen, and when scrolling stops it makes the snapped item the current
 * photo and shows it in the preview. The save button sends a request through SessionManager. When
 * screenshot data arrives on the registered ScreenshotProcessor, the JSON is parsed for a URL, the
 * file is downloaded, and the list is reloaded with the newest picture first. The processor is
 * registered in onCreate and cleared in onDestroy.
 */
package cn.synenia.jkf.screenshare.phone;

import session.ScreenshotProcessor;
import session.SessionManager;

import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ClickThrottle;
import app.utils.JsonUtils;
import app.utils.ThreadPoolManager;
import app.utils.ToastUtils;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.fileshare.FilePlayMessageContent;
import cn.synenia.jkf.multimedia.bean.PhotoBean;
import cn.synenia.jkf.screenshare.phone.adapter.ScreenshotAdapter;
import cn.synenia.jkf.utils.download.FileDownloader;
import cn.synenia.jkf.widget.ZoomImageView;

import com.bumptech.glide.Glide;

import floatwindow2.FloatWindowController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.settings.AppSettings;

import media.MediaRepository;

import app.attrs.ColorIds;
import app.attrs.DimenIds;
import app.attrs.DrawableIds;
import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.ViewIds;

/**
 * 图片预览页面
 */
public class ScreenshotActivity extends AppCompatActivity {

    /**
     * Index into photos of the picture shown in the large preview. It is set when the strip
     * settles and by reloadPhotos, and delete acts on it.
     */
    private int currentPosition = 0;
    private ScreenshotAdapter adapter;
    //中间预览View
    private ZoomImageView previewImage;
    //空窗view
    private ImageView emptyImage;
    //空窗文案textview
    private TextView emptyText;
    //底部预览列表
    private RecyclerView thumbnailList;
    /**
     * A raw List whose items are cast to PhotoBean on each read. reloadPhotos replaces it as a
     * whole and hands the new list to the adapter.
     */
    private List photos;
    //加载Layout
    private FrameLayout loadingLayout;

    private MediaRepository mediaManager;
    private FileDownloader downloader;

    //三个按钮
    private TextView saveButton, deleteButton, shareButton;
    /**
     * Created in setupPhotoList, where it is attached to the strip after the scroll listener is
     * added. The listener reads it to find the centred item.
     */
    private PagerSnapHelper pagerSnapHelper;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // When scrolling settles, the item the snap helper centres (the highlighted one)
                // becomes the current photo and is shown in the large preview.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    View centred = pagerSnapHelper.findSnapView(layoutManager);
                    // findSnapView may return null, which becomes -1 so that no photo is selected.
                    int pos = centred == null ? -1 : layoutManager.getPosition(centred);
                    if (pos >= 0) {
                        currentPosition = pos;
                        //如果activity 没有销毁
                        if (!isFinishing()) {
                            Glide.with(ScreenshotActivity.this).load(new File(((PhotoBean) photos.get(pos)).getPath()))
                                    .into(previewImage);
                        }
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scales every visible thumbnail between 1.0 and 1.15 by its place in the band from
            // leftBound to rightBound, which is three items wide. With a 1080 px screen and
            // itemWidth 200, the band is 240 to 840. A child at 440 to 640 gets ratio
            // (840-640)/200 = 1, so it is scaled to 1.15 and gets the border. A child at left 340
            // gets 100/200 = 0.5, so 1.075. A child at left 240 is not inside the band, so it
            // stays at 1.0.
            int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Assumes the root view of each adapter item is a FrameLayout.
                FrameLayout child = (FrameLayout) recyclerView.getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                float ratio;
                if ((left > leftBound) && (right < rightBound)) {
                    //边框
                    if (left - leftBound < itemWidth) {
                        //距左边界的偏移量除以条目宽度
                        ratio = (float) (left - leftBound) / itemWidth;
                    } else {
                        ratio = (float) (rightBound - right) / itemWidth;
                    }
                } else {
                    ratio = 0f;
                }
                // Linear mapping of ratio 0..1 onto scale 1.0..1.15.
                float value = 1 + (1.15f - 1) * Math.abs(ratio);
                ImageView image = child.findViewById(ViewIds.thumbnailImage);
                if (image != null) {
                    //缩放到最大时显示选中边框
                    if (1.15f - value < 0.001f) {
                        image.setBackgroundResource(DrawableIds.thumbnailSelectedBorder);
                    } else {
                        image.setBackground(null);
                    }
                }
                child.setScaleY(value);
                child.setScaleX(value);
            }
        }
    };

    /**
     * Session callbacks. Closing or ending the session finishes the page. UI work is posted
     * through runOnUiThread, while parsing and starting the download happen on the calling thread.
     */
    private ScreenshotProcessor screenshotListener = new ScreenshotProcessor() {
        @Override
        public void onSessionClosed() {
            finish();
        }

        @Override
        public void onSessionEnded() {
            finish();
        }

        @Override
        public void onScreenshotData(long clientId, Object data) {
            runOnUiThread(() -> showLoadingLayout());

            // The payload is cast to byte[] and decoded as UTF-8 JSON into FilePlayMessageContent,
            // whose URL is downloaded.
            FilePlayMessageContent content = JsonUtils.fromJson(new String((byte[]) data, StandardCharsets.UTF_8), FilePlayMessageContent.class);
            // When parsing gives null, the loading overlay is hidden again and nothing is
            // downloaded.
            if (content == null) {
                runOnUiThread(() -> loadingLayout.setVisibility(View.GONE));
                return;
            }
            // A new downloader is made for each screenshot. The field keeps the latest one so that
            // onDestroy can detach its callback.
            downloader = new FileDownloader(ScreenshotActivity.this);
            downloader.setCallback(downloadListener);
            downloader.download(content.getUrl());
        }

        @Override
        public void onScreenshotFailed() {
            //截屏失败
            runOnUiThread(() -> showErrorToast());

            // On failure the wireless photograph setting is switched off, but only if it was on,
            // and the floating window is asked to refresh.
            if (AppSettings.getInstance(getApplicationContext()).isWirelessPhotograph()) {
                AppSettings.getInstance(getApplicationContext()).setWirelessPhotograph(false);
                FloatWindowController.getInstance(getApplicationContext()).postRefresh();
            }

        }

        private void showLoadingLayout() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        private void showErrorToast() {
            ToastUtils.showShortToast(ScreenshotActivity.this, getString(StringIds.screenshotFailed));
        }
    };
    /**
     * Width of one thumbnail in pixels. It and the two bounds below are computed in onCreate and
     * used by the scroll listener.
     */
    private int itemWidth;
    private int leftBound;
    private int rightBound;
    /**
     * Download results are moved onto the UI thread before they touch views. Either result hides
     * the loading overlay.
     */
    private FileDownloader.DownloadCallback downloadListener = new FileDownloader.DownloadCallback() {
        @Override
        public void onFailure() {
            Log.d("devlog", "download onFail");

            runOnUiThread(() -> onDownloadFailed());
        }

        @Override
        public void onSuccess() {
            Log.d("devlog", "download onSuccess");
            runOnUiThread(() -> onDownloadSucceeded());

        }

        private void onDownloadSucceeded() {
            loadingLayout.setVisibility(View.GONE);

            // Passing true moves the selection to index 0, so the preview and strip show the
            // just-downloaded file.
            reloadPhotos(true);

            // Asks the media scanner to index the new screenshot, the newest and so first in the
            // reloaded list, so it shows up in other apps.
            Uri uri = Uri.fromFile(new File(((PhotoBean) photos.get(0)).getPath()));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            sendBroadcast(intent);
        }

        private void onDownloadFailed() {
            loadingLayout.setVisibility(View.GONE);
            ToastUtils.showShortToast(ScreenshotActivity.this, getString(StringIds.downloadFailed));
        }
    };
    //返回
    private View backButton;

    /**
     * Looks the views up from the window's decor view. Back, share, save and delete clicks all go
     * to onToolbarClick, which tells them apart by view id.
     */
    private void bindViews(View view) {
        emptyImage = view.findViewById(ViewIds.emptyImage);
        emptyText = view.findViewById(ViewIds.emptyText);
        previewImage = view.findViewById(ViewIds.previewImage);//要查看的图片
        thumbnailList = view.findViewById(ViewIds.thumbnailList);
        loadingLayout = view.findViewById(ViewIds.loadingLayout);
        saveButton = view.findViewById(ViewIds.saveButton);
        deleteButton = view.findViewById(ViewIds.deleteButton);
        // The share button is the view with the moreButton id, so its clicks reach the moreButton
        // branch of onToolbarClick.
        shareButton = view.findViewById(ViewIds.moreButton);
        backButton = view.findViewById(ViewIds.backButton);
        backButton.setOnClickListener(vi -> onToolbarClick(vi));
        shareButton.setOnClickListener(vi -> onToolbarClick(vi));
        saveButton.setOnClickListener(vi -> onToolbarClick(vi));
        deleteButton.setOnClickListener(vi -> onToolbarClick(vi));
    }

    /**
     * Shows the empty-state views or loads the first photo into the preview, then builds the
     * strip. Tapping a thumbnail only smooth-scrolls to it. The snap helper and the idle branch of
     * scrollListener then make it the current photo.
     */
    private void setupPhotoList() {
        if (photos.size() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            Glide.with(ScreenshotActivity.this).load(new File(((PhotoBean) photos.get(0)).getPath()))
                    .into(previewImage);

        }

        adapter = new ScreenshotAdapter(this, photos, new ScreenshotAdapter.OnScreenshotClickListener() {
            @Override
            public void onItemClick(int position) {
                thumbnailList.smoothScrollToPosition(position);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailList.setAdapter(adapter);
        thumbnailList.addOnScrollListener(scrollListener);

        pagerSnapHelper = new PagerSnapHelper();

        // 将RecyclerView与PagerSnapHelper关联起来
        pagerSnapHelper.attachToRecyclerView(thumbnailList);
        updateActionIcons();

    }

    /**
     * Sends a message with no payload through the shared SessionManager.
     */
    private static void takeScreenshot() {
        SessionManager.getInstance().sendMessage(20480, null, 0, 0);
    }

    private void onToolbarClick(View view) {
        if (view.getId() == ViewIds.backButton) {
            finish();
        } else if (view.getId() == ViewIds.moreButton) {

        } else if (view.getId() == ViewIds.saveButton) {
            // Ignores repeated taps on the save button within 3000 ms.
            if (ClickThrottle.isFastClickWithin(view, 3000L)) {
                return;
            }

            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // 在子线程中执行任务，不阻塞主线程
                    takeScreenshot();
                }
            });

        } else if (view.getId() == ViewIds.deleteButton) {

            // With no photos, currentPosition would not index anything, so delete does nothing.
            if (photos.size() == 0) {
                return;
            }
            PhotoBean photoBean = (PhotoBean) photos.get(currentPosition);
            File file = new File(photoBean.getPath());
            // The list is reloaded, keeping the current index, only when the file existed and was
            // removed. Otherwise no toast is shown and the list stays as it is.
            if (file.exists() && file.delete()) {
                ToastUtils.showShortToast(ScreenshotActivity.this, getString(StringIds.deleteSuccess));
                reloadPhotos(false);
            }
        }
    }

    /**
     * Only non-OEM builds swap in the white icons above the button text. setCompoundDrawables
     * draws drawables at their set bounds, so each one first gets a square iconSize bounds.
     */
    private void updateActionIcons() {
        if (!AppConfig.isOemBuild()) {
            int iconSize = (int) getResources().getDimension(DimenIds.actionIconSize);

            Rect bounds = new Rect(0, 0, iconSize, iconSize);
            Drawable whiteSaveDrawable = getResources().getDrawable(DrawableIds.iconSaveWhite);
            whiteSaveDrawable.setBounds(bounds);
            Drawable whiteDeleteDrawable = getResources().getDrawable(DrawableIds.iconDeleteWhite);
            whiteDeleteDrawable.setBounds(bounds);
            Drawable whiteShareDrawable = getResources().getDrawable(DrawableIds.iconShareWhite);
            whiteShareDrawable.setBounds(bounds);
            saveButton.setCompoundDrawables(null, whiteSaveDrawable, null, null);
            deleteButton.setCompoundDrawables(null, whiteDeleteDrawable, null, null);
            shareButton.setCompoundDrawables(null, whiteShareDrawable, null, null);
        }
    }

    /**
     * Rereads the screenshot directory and swaps the new list into the adapter. If the list is
     * empty, the preview is cleared. Otherwise it picks the index to show: 0 when scrollAtFirst is
     * true, else the same index, stepped back by one if it now equals the size. For example,
     * deleting index 2 of 3 photos leaves size 2, so the index becomes 1.
     */
    private void reloadPhotos(boolean scrollAtFirst) {
        photos = mediaManager.loadPhotos(ScreenshotActivity.this, AppUtils.getScreenshotDirectory(ScreenshotActivity.this));
        adapter.replaceScreenshots(photos);
        adapter.notifyDataSetChanged();
        if (photos.size() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            previewImage.setImageDrawable(null);
        } else {
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            if (scrollAtFirst) {
                currentPosition = 0;
            } else if (currentPosition == photos.size()) {
                currentPosition -= 1;
            }
            // Keeps the strip in line with the index chosen above before the preview is loaded.
            thumbnailList.scrollToPosition(currentPosition);
            Glide.with(ScreenshotActivity.this).load(new File(((PhotoBean) photos.get(currentPosition)).getPath()))
                    .into(previewImage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityScreenshot);
        View rootView = getWindow().getDecorView();
        bindViews(rootView);
        AppUtils.setTransparentStatusBar(this, ColorIds.statusBarColor);
        // Routes session screenshot events to this page until onDestroy sets the processor to
        // null.
        SessionManager.getInstance().getServer().setScreenshotProcessor(screenshotListener);
        itemWidth = getResources().getDimensionPixelOffset(DimenIds.itemWidth);
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Places the band so that it spans the middle three item widths. With a 1080 px screen and
        // 200 px items, leftBound = 540 - 300 = 240 and rightBound = 840.
        leftBound = screenWidth / 2 - itemWidth * 3 / 2;
        rightBound = screenWidth - leftBound;
        mediaManager = MediaRepository.getInstance(this);
        // The first load happens here. Later loads go through reloadPhotos, which also updates the
        // adapter.
        photos = mediaManager.loadPhotos(ScreenshotActivity.this, AppUtils.getScreenshotDirectory(ScreenshotActivity.this));
        setupPhotoList();
    }

    @Override
    protected void onDestroy() {
        // Detaches downloadListener from the last downloader started, since that listener works on
        // this activity's views.
        if (downloader != null) {
            downloader.setCallback(null);
        }
        SessionManager.getInstance().getServer().setScreenshotProcessor(null);
        super.onDestroy();
    }
}
