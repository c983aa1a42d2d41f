/*
 * Feeds a RecyclerView with VideoBean items of two kinds: a bean with a null showDuration becomes
 * a time row showing getTime(), and any other bean becomes a video row with a thumbnail, the
 * duration text and a click target. getItemViewType picks the kind for each position and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder casts the holder back by
 * asking getItemViewType again, so the codes 0 and 1 must mean the same thing in all three
 * methods. Both inner holders read the adapter's shared items, context and listener directly.
 */
package cn.synenia.jkf.multimedia.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.multimedia.bean.VideoBean;

import callbacks.BeanCallback;

import com.bumptech.glide.Glide;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

import transform.RoundCornerTransform;

import java.io.File;
import java.util.List;

/**
 * 视频详情图表列表
 *
 */
public class VideoChartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Raw list: every element is cast to VideoBean, so any other type fails with
     * ClassCastException when that position is typed or bound.
     */
    private List items;
    /**
     * Stays null until setListener is called, and clicks before then are dropped.
     */
    private BeanCallback listener;

    public VideoChartAdapter(Context context, List items){
        this.context = context;
        this.items = items;
    }

    public void setListener(BeanCallback listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a bean at position 3 with showDuration null returns 1 and gets a
        // TimeViewHolder, while a bean with "01:23" returns 0 and gets a DurationViewHolder.
        VideoBean bean = (VideoBean) items.get(position);
        if (bean.getShowDuration() == null) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputes the type from the current bean, so the casts below hold only while that type
        // matches the one the holder was created for.
        switch (getItemViewType(position)){
            case 0:
                DurationViewHolder durationViewHolder = (DurationViewHolder) holder;
                durationViewHolder.bindData(durationViewHolder, position);
                break;
            case 1:
                TimeViewHolder timeViewHolder = (TimeViewHolder) holder;
                timeViewHolder.bindData(timeViewHolder, position);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType){
            case 0:
                View inflate = LayoutInflater.from(context).inflate(LayoutIds.itemVideoChart, parent, false);
                return new DurationViewHolder(inflate);
            case 1:
                View inflateTime = LayoutInflater.from(context).inflate(LayoutIds.itemVideoChartTime, parent, false);
                return new TimeViewHolder(inflateTime);
        }
        return null;
    }

    /**
     * 视频列表
     */
    class DurationViewHolder extends RecyclerView.ViewHolder{

        TextView titleView, durationView;
        ImageView thumbView;

        DurationViewHolder(View view) {
            super(view);
            initViews(view);
        }

        /**
         * 初始化控件
         * @param view 根视图
         */
        private void initViews(View view) {
            titleView = view.findViewById(ViewIds.action);
            thumbView = view.findViewById(ViewIds.thumbnail);
            durationView = view.findViewById(ViewIds.duration);
        }

        /**
         * Loads the file at the bean's path as the thumbnail, with Glide first showing a copy at a
         * tenth of the target size, then sets the duration text. getPath() must be non-null,
         * because new File(null) throws.
         */
        void bindData(DurationViewHolder holder, int position) {
            VideoBean bean = (VideoBean) items.get(position);
            File file = new File(bean.getPath());
            // 设置视频缩略图
            Glide.with(context)
                    .load(Uri.fromFile(file))
                    .thumbnail(0.1f)
                    .transform(new RoundCornerTransform(context, 20))
                    .into(thumbView);
            holder.durationView.setText(bean.getShowDuration());
            // The listener gets the bean and the position captured at bind time, not a position
            // looked up when the click happens.
            holder.titleView.setOnClickListener(v -> onItemClick(bean, position, v));
        }
        /**
         * 列表点击响应事件
         * @param bean 视频的bean对象
         * @param position 视频列表的位置
         * @param view 根视图
         */
        private void onItemClick(VideoBean bean, int position, View view) {
            if (listener != null){
                listener.onItemResult(bean, position);
            }
        }
    }

    /**
     * 时间
     */
    class TimeViewHolder extends RecyclerView.ViewHolder{

        TextView timeView;

        TimeViewHolder(View view) {
            super(view);
            initViews(view);
        }

        /**
         * 初始化控件
         * @param view 根视图
         */
        private void initViews(View view) {
            timeView = view.findViewById(ViewIds.time);
        }

        void bindData(TimeViewHolder holder, int position) {
            holder.timeView.setText(((VideoBean) items.get(position)).getTime());
        }
    }

}
