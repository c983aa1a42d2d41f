/*
 * Fills a vertical list with the audio items from multimediaManager, or shows an empty-state icon
 * and text when there are none. The base onCreate calls setupContent once, and taps go through a
 * 500 ms spacing check that onResume restarts.
 */
package cn.synenia.jkf.multimedia;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.multimedia.adapter.AudioListAdapter;
import cn.synenia.jkf.multimedia.bean.AudioBean;
import cn.synenia.jkf.multimedia.bean.BaseBean;
import cn.synenia.jkf.multimedia.play.AudioVideoPlayActivity;

import java.util.ArrayList;
import java.util.List;

import callbacks.BeanCallback;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

/**
 * Loads the audio list, hands it to fileShareService.resetAndShare, and opens AudioVideoPlayActivity
 * for a tapped AudioBean.
 */
public class AudioActivity extends BaseMultimediaActivity {
    private View backView;
    private RecyclerView recyclerView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private List audioList = new ArrayList();
    /**
     * Time of the last accepted tap, in epoch milliseconds.
     */
    private long lastClickTime = 0;
    private BeanCallback  itemClickListener = new BeanCallback () {
        @Override
        public void onItemResult(BaseBean bean, int position) {
            // Ignore clicks within 500 ms of the previous one
            if (System.currentTimeMillis() - lastClickTime >= 500) {
                // Only accepted taps move this mark, so in a burst of quick taps the first one
                // opens a screen and later taps are timed from it.
                lastClickTime = System.currentTimeMillis();

                // A bean of any other kind still uses up the tap window but opens nothing.
                if(bean instanceof AudioBean) {
                    Intent intent = new Intent(AudioActivity.this, AudioVideoPlayActivity.class);
                    intent.putExtra("intent_type", 3001);
                    intent.putExtra("intent_audios_videos", bean);
                    intent.putExtra("intent_position", position);
                    startActivity(intent);
                }
            } else {
                Log.d("xzc", "screen: return ");
            }
        }


    };

    private void initViews(View view) {
        this.recyclerView = view.findViewById(ViewIds.rv_audio);
        this.emptyIcon = view.findViewById(ViewIds.iv_audio_empty);
        this.emptyText = view.findViewById(ViewIds.tv_audio_empty);
        this.backView = view.findViewById(ViewIds.iv_back);
        this.backView.setOnClickListener(view1 -> onBackClick(view1));
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * The list is shared before the empty check, so sharing is reset even when there is nothing to
     * show.
     */
    @Override
    void setupContent() {
        setContentView(LayoutIds.activity_audio);
        initViews(getWindow().getDecorView());
        this.audioList = multimediaManager.loadAudios(this);
        fileShareService.resetAndShare(this.audioList);
        if (audioList.size() == 0) {
            this.emptyIcon.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            AudioListAdapter adapter = new AudioListAdapter(this, audioList);
            adapter.setOnItemClickListener(this.itemClickListener);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onResume() {
        // Counts returning to the screen as a tap: after resuming at time t, a tap at t + 300 ms
        // is ignored because 300 < 500.
        this.lastClickTime = System.currentTimeMillis();
        super.onResume();
    }
}
