/*
 * Shows videos and audio recordings on two tabs and opens the shared player for a tapped item.
 * setupContent finds the views, wires the two tab labels to switchTab and calls loadData. loadData
 * reloads both lists, passes them to fileShareService and opens the video tab. switchTab builds a
 * new adapter for the chosen tab on each call: videos as a three-column grid grouped by time
 * through buildChartList, audios as a vertical list. onConfigurationChanged reads back the tab
 * selection flags, and lastClickTime is shared between the click callback and onResume to drop
 * taps that come within 500 ms.
 */
package cn.synenia.jkf.multimedia;

import app.utils.AppConfig;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import callbacks.BeanCallback;

import cn.synenia.jkf.multimedia.adapter.AudioListAdapter;
import cn.synenia.jkf.multimedia.adapter.SpaceItemDecoration;
import cn.synenia.jkf.multimedia.adapter.VideoChartAdapter;
import cn.synenia.jkf.multimedia.bean.AudioBean;
import cn.synenia.jkf.multimedia.bean.BaseBean;
import cn.synenia.jkf.multimedia.bean.VideoBean;
import cn.synenia.jkf.multimedia.play.AudioVideoPlayActivity;

import java.util.ArrayList;
import java.util.List;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

/**
 * @Description: 视频+录音列表
 */
public class VideoWithAudioActivity extends BaseMultimediaActivity {

    private TextView videoTab;
    private TextView audioTab;
    private ConstraintLayout videoLayout;
    private ConstraintLayout emptyLayout;
    private ConstraintLayout audioLayout;
    private ImageView recordIcon;
    private RecyclerView videoRecycler;
    private RecyclerView audioRecycler;

    /**
     * Both adapters are replaced on each switchTab call; videoAdapter is kept in a field so
     * onConfigurationChanged can attach it again.
     */
    private AudioListAdapter audioAdapter;
    private VideoChartAdapter videoAdapter;

    private List videoList = new ArrayList();
    private List audioList = new ArrayList();
    /**
     * Grouped video rows with a header before each time group; filled once by buildChartList and
     * then reused as long as it holds rows.
     */
    private List videoChartList = new ArrayList();

    /**
     * Time of the last accepted tap; onResume also sets it, so taps in the first 500 ms after
     * resuming are dropped.
     */
    private long lastClickTime = 0L;


    private BeanCallback itemClickListener = new BeanCallback() {
        @Override
        public void onItemResult(BaseBean bean, int pos) {
            // 避免快速重复点击
            if (System.currentTimeMillis() - lastClickTime < 500) return;
            lastClickTime = System.currentTimeMillis();

            if (bean instanceof VideoBean) {
                Intent it = new Intent(VideoWithAudioActivity.this, AudioVideoPlayActivity.class);
                // 3000 is sent for a video, and the position is its index in the flat videoList,
                // not in the grouped rows.
                it.putExtra("intent_type", 3000);
                it.putExtra("intent_audios_videos", bean);
                it.putExtra("intent_position", videoList.indexOf(bean));
                startActivity(it);
            } else if (bean instanceof AudioBean) {
                Intent it = new Intent(VideoWithAudioActivity.this, AudioVideoPlayActivity.class);
                // 3001 is sent for an audio.
                it.putExtra("intent_type", 3001);
                it.putExtra("intent_audios_videos", bean);
                // Audio positions are counted after all videos: with 3 videos, the audio at index
                // 1 is sent as 4.
                it.putExtra("intent_position", videoList.size() + audioList.indexOf(bean));
                startActivity(it);
            }
        }
    };

    private void switchTab(boolean isVideo) {
        // The flags are set crosswise: showing videos marks audioTab as selected and videoTab as
        // not selected, and onConfigurationChanged tests audioTab.isSelected() to know that the
        // video tab is showing.
        videoTab.setSelected(!isVideo);
        audioTab.setSelected(isVideo);
        audioLayout.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        videoLayout.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        // The record icon shows only on the video tab and only when AppConfig.isProduct1013() is
        // false; further down it is hidden again when there are no videos.
        recordIcon.setVisibility(isVideo && !AppConfig.isProduct1013() ? View.VISIBLE : View.GONE);
        if (isVideo) {
            emptyLayout.setVisibility(videoList.size() == 0 ? View.VISIBLE : View.GONE);
            if (videoList.size() != 0) {
                // Cleared here because onConfigurationChanged reattaches the grid only while
                // recordIcon is not selected.
                recordIcon.setSelected(false);

                // Returns the cached grouped list if it already has rows, so coming back to this
                // tab does not regroup the videos; a new adapter and layout manager are still made
                // each time.
                List list = buildChartList();
                videoAdapter = new VideoChartAdapter(this, list);
                videoAdapter.setListener(itemClickListener);

                GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
                // Rows of view type 1 take all 3 columns and others take one; positions past
                // videoChartList also get one column. The current videoAdapter field is read at
                // layout time.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // 时间分组的Item（ViewType为1）独占一行
                        return position < videoChartList.size() &&
                                videoAdapter.getItemViewType(position) == 1 ?
                                layoutManager.getSpanCount() : 1;
                    }
                });
                videoRecycler.setLayoutManager(layoutManager);
                // Only the first pass adds the spacing; without this check each tab switch would
                // add another 14-unit gap.
                if(videoRecycler.getItemDecorationCount() == 0){
                    videoRecycler.addItemDecoration(new SpaceItemDecoration(14));
                }
                videoRecycler.setAdapter(videoAdapter);
            } else {
                // With no videos both the icon and the grid are hidden, leaving only the empty
                // layout shown.
                recordIcon.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
            }

        } else {
            emptyLayout.setVisibility(audioList.size() == 0 ? View.VISIBLE : View.GONE);
            if (audioList.size() != 0) {
                // Audios are shown in loaded order; AudioListAdapter groups neighbouring rows by
                // first letter.
                audioAdapter = new AudioListAdapter(this, audioList);
                audioAdapter.setOnItemClickListener(itemClickListener);

                audioRecycler.setLayoutManager(new LinearLayoutManager(this));
                audioRecycler.setAdapter(audioAdapter);
            } else {
                // With no audios the list area is hidden and only the empty layout shows.
                audioLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Example with times A, A, B: the result is header(A), v0, v1, header(B), v2. Each header is a
     * new VideoBean carrying only the group's time and lastTime.
     */
    private List buildChartList() {
        if (videoChartList != null && videoChartList.size() > 0)
            return videoChartList;

        videoChartList = new ArrayList();
        for (int i = 0; i < videoList.size(); i++) {
            VideoBean videoBean = (VideoBean) videoList.get(i);
            if (i == 0) {
                VideoBean item = new VideoBean();
                item.setLastTime(videoBean.getLastTime());
                item.setTime(videoBean.getTime());
                videoChartList.add(item);
            } else if (!videoBean.getTime().equals(((VideoBean)videoList.get(i - 1)).getTime())) {
                VideoBean item = new VideoBean();
                item.setLastTime(videoBean.getLastTime());
                item.setTime(videoBean.getTime());
                videoChartList.add(item);
            }

            videoChartList.add(videoBean);
        }
        return videoChartList;
    }

    /**
     * 加载音视频列表
     */
    private void loadData() {
        // Both lists are fetched again on each load and handed to fileShareService before the tab is
        // drawn.
        videoList = multimediaManager.loadVideos(this);
        audioList = multimediaManager.loadAudios(this);
        fileShareService.resetAndShare(videoList);
        fileShareService.shareFiles(audioList);

        // 默认显示视频选项
        switchTab(true);
    }

    @Override
    void setupContent() {
        setContentView(LayoutIds.activityVideoWithAudio);
        ButterKnife.bind(this);
        View root = getWindow().getDecorView();
        videoTab = root.findViewById(ViewIds.videoTab);
        audioTab = root.findViewById(ViewIds.audioTab);
        videoLayout = root.findViewById(ViewIds.videoLayout);
        emptyLayout = root.findViewById(ViewIds.emptyLayout);
        audioLayout = root.findViewById(ViewIds.audioLayout);
        recordIcon = root.findViewById(ViewIds.recordIcon);
        videoRecycler = root.findViewById(ViewIds.videoRecycler);
        audioRecycler = root.findViewById(ViewIds.audioRecycler);
        // Each tap on a tab label rebuilds that tab's adapter through switchTab.
        videoTab.setOnClickListener(v -> switchTab(true));
        audioTab.setOnClickListener(v -> switchTab(false));

        // Must come after the lookups above, since switchTab uses every view field.
        loadData();
    }

    //监听屏幕方向的变化作适配
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 视频页面、浏览视频且视频数量大于0时重新设置适配器
        if (audioTab.isSelected() && !recordIcon.isSelected() && videoList.size() != 0) {
            // The grid is reattached only while the video tab shows, recordIcon is not selected
            // and videos exist. Setting the same adapter again makes the RecyclerView drop its
            // item views and bind them afresh for the new configuration.
            videoRecycler.setAdapter(videoAdapter);
        }

    }

    @Override
    protected void onResume() {
        // 重置时间
        lastClickTime = System.currentTimeMillis();
        super.onResume();
    }
}
