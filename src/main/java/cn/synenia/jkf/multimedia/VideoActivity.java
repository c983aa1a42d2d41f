/*
 * Shows the loaded videos as a grid grouped by each video's time value and opens the player for a
 * tapped video. setupContent loads the videos through multimediaManager and hands them to
 * fileShareService. It then either shows the empty image and text, or builds a grouped list with
 * buildChartList and puts it in a four-column grid. itemClickListener is the adapter's callback;
 * it shares lastClickTime with onResume to drop taps that come within 500 ms of the last accepted
 * tap or of resuming.
 */
package cn.synenia.jkf.multimedia;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.BeanCallback;

import cn.synenia.jkf.multimedia.adapter.SpaceItemDecoration;
import cn.synenia.jkf.multimedia.adapter.VideoChartAdapter;
import cn.synenia.jkf.multimedia.bean.BaseBean;
import cn.synenia.jkf.multimedia.bean.VideoBean;
import cn.synenia.jkf.multimedia.play.AudioVideoPlayActivity;

import java.util.ArrayList;
import java.util.List;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

/**
 * @Description: 视频列表
 */
public class VideoActivity extends BaseMultimediaActivity {

    private RecyclerView recyclerView;
    private ImageView emptyImage;
    private TextView emptyText;

    private View backView;


    /**
     * Flat list of VideoBean items in loaded order; intent_position is an index into this list,
     * not into chartList.
     */
    private List videoList = new ArrayList();
    /**
     * Grouped rows handed to the adapter, with a header row before each time group; built once by
     * buildChartList and then reused.
     */
    private List chartList = new ArrayList();

    /**
     * Time of the last accepted tap in System.currentTimeMillis units; onResume also sets it, so
     * taps in the first 500 ms after resuming are ignored.
     */
    private long lastClickTime = 0L;

    private void initViews(View view) {
        recyclerView = view.findViewById(ViewIds.recyclerView);
        emptyImage = view.findViewById(ViewIds.emptyImage);
        emptyText = view.findViewById(ViewIds.emptyText);


        backView = view.findViewById(ViewIds.backButton);
        backView.setOnClickListener(v -> onBackClick(v));
    }

    /**
     * 将扁平的list拆分出分组
     */
    private List buildChartList() {
        // Returns the cached list when it already holds rows, so repeated calls don't add headers
        // again; an empty videoList leaves it empty, so the loop would run again on the next call.
        if (chartList != null && chartList.size() > 0)
            return chartList;

        chartList = new ArrayList();
        // Example with times A, A, B: the result is header(A), v0, v1, header(B), v2, because a
        // header goes before the first video and wherever a video's time differs from the one
        // before it.
        for (int i = 0; i < videoList.size(); i++) {
            VideoBean videoBean = (VideoBean) videoList.get(i);
            if (i == 0) {
                // The header is a new VideoBean that carries only the group's time and lastTime,
                // copied from the first video of that group.
                VideoBean item = new VideoBean();
                item.setLastTime(videoBean.getLastTime());
                item.setTime(videoBean.getTime());
                chartList.add(item);
            } else if (!videoBean.getTime().equals(((VideoBean)videoList.get(i - 1)).getTime())) {
                VideoBean item = new VideoBean();
                item.setLastTime(videoBean.getLastTime());
                item.setTime(videoBean.getTime());
                chartList.add(item);
            }

            chartList.add(videoBean);
        }
        return chartList;
    }

    private BeanCallback itemClickListener = new BeanCallback() {
        @Override
        public void onItemResult(BaseBean bean, int pos) {
            // Example: after an accepted tap at 10000 ms, a tap at 10200 ms is ignored because 200
            // < 500.
            if (System.currentTimeMillis() - lastClickTime < 500) return;
            lastClickTime = System.currentTimeMillis();

            if (bean instanceof VideoBean) {
                Intent it = new Intent(VideoActivity.this, AudioVideoPlayActivity.class);
                // 3000 is sent for a video. The position is the video's index in the flat list: in
                // the A, A, B example the third video is sent as 2, although it sits at chart
                // position 4 after two headers.
                it.putExtra("intent_type", 3000);
                it.putExtra("intent_audios_videos", bean);
                it.putExtra("intent_position", videoList.indexOf(bean));
                startActivity(it);
            }
        }
    };

    private void onBackClick(View v){
        finish();
    }

    @Override
    void setupContent() {
        setContentView(LayoutIds.activityVideo);
        initViews(getWindow().getDecorView());

        // The list is handed to fileShareService before any view shows it.
        videoList = multimediaManager.loadVideos(this);
        fileShareService.resetAndShare(videoList);
        if (videoList.size() == 0) { // 空列表
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else { // 使用分组列表
            List list = buildChartList();
            VideoChartAdapter adapter = new VideoChartAdapter(this, list);
            adapter.setListener(itemClickListener);

            // 使用GridLayoutManager配置RecyclerView，分组时间的item独占一行
            GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
            // Positions the adapter reports as view type 1 take all 4 columns and every other row
            // takes one. The size check keeps getItemViewType from being asked about a position
            // past chartList, which is the same list the adapter got.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position < chartList.size() &&
                            // 时间分组的Item（ViewType为1）独占一行
                            adapter.getItemViewType(position) == 1 ?
                            layoutManager.getSpanCount() : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            // Adds the 14-unit spacing only when no decoration exists yet, so running this setup
            // again does not stack a second gap.
            if(recyclerView.getItemDecorationCount() == 0){
                recyclerView.addItemDecoration(new SpaceItemDecoration(14));
            }
            recyclerView.setAdapter(adapter);
        }

    }

    @Override
    protected void onResume() {
        // 重置时间
        lastClickTime = System.currentTimeMillis();
        super.onResume();
    }
}
