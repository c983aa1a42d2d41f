/*
 * Feeds a RecyclerView with VideoBean rows from one layout, each showing a thumbnail, the name,
 * the duration and an action button that reports the bean and its position to the listener. A row
 * also shows its time label as a group header, but only when isTimeChanged finds that its time
 * differs from the previous item's. Items must therefore arrive grouped by time for each group to
 * get one header. Thumbnail corners are rounded unless AppConfig.isRoundCornerDisabled() returns
 * true.
 */
package cn.synenia.jkf.multimedia.adapter;

import app.utils.AppConfig;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.multimedia.bean.VideoBean;

import callbacks.BeanCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

import transform.RoundCornerTransform;

import java.io.File;
import java.util.List;

/**
 * 视频列表
 *
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private Context context;
    /**
     * Raw list shared with the holders; every element is cast to VideoBean.
     */
    private List items;
    private BeanCallback listener;

    class VideoViewHolder extends RecyclerView.ViewHolder{

        TextView nameView, durationView, timeView;
        Button actionButton;
        ImageView thumbView;

        VideoViewHolder(View view) {
            super(view);
            initViews(view);
        }

        /**
         * 初始化控件
         * @param view 根视图
         */
        private void initViews(View view) {
            timeView = view.findViewById(ViewIds.time);
            actionButton = view.findViewById(ViewIds.action);
            thumbView = view.findViewById(ViewIds.thumbnail);
            nameView = view.findViewById(ViewIds.name);
            durationView = view.findViewById(ViewIds.duration);
        }

        void bindData(VideoViewHolder holder, int position) {
            VideoBean bean = (VideoBean) items.get(position);
            File file = new File(bean.getPath());
            // 设置视频缩略图
            RequestBuilder<Drawable> builder = Glide.with(context)
                    .load(Uri.fromFile(file))
                    .thumbnail(0.1f);
            // Either branch ends with into(thumbView), which starts the load; the 0.1f thumbnail
            // shows a tenth-size copy first.
            if (!AppConfig.isRoundCornerDisabled()) {
                builder.transform(new RoundCornerTransform(context, 20))
                        .into(thumbView);
            } else {
                builder.into(thumbView);
            }
            holder.nameView.setText(bean.getName());
            holder.durationView.setText(bean.getShowDuration());
            // Captures the bean and position at bind time, so a row that moves without being
            // rebound reports its old position.
            holder.actionButton.setOnClickListener(v -> onItemClick(bean, position, v));
            // Example with times [T1, T1, T2]: positions 0 and 2 show the header and position 1
            // hides it.
            if (isTimeChanged(position)) {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(((VideoBean)items.get(position)).getTime());
            } else {
                // 复用的视图可能仍显示着时间标题
                timeView.setVisibility(View.GONE);
            }
        }
        /**
         * 列表点击响应事件
         * @param bean 视频item数据
         * @param position 视频列表的位置
         * @param view item的视图对象
         */
        private void onItemClick(VideoBean bean, int position, View view) {
            if (listener != null){
                listener.onItemResult(bean, position);
            }
        }
    }

    public VideoListAdapter(Context context, List items){
        this.context = context;
        this.items = items;
    }

    public void setListener(BeanCallback listener){
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(LayoutIds.itemVideoList, parent, false);
        return new VideoViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        holder.bindData(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 是否为新的时间条目
     * @param position 视频列表的下标
     * @return true,是;false,否
     */
    private boolean isTimeChanged(int position) {
        // The first item has nothing before it, so it always starts a group; an empty list never
        // gets here because getItemCount returns 0.
        if (position == 0) {
            return true;
        } else {
            VideoBean selfBean = (VideoBean) items.get(position);
            VideoBean formerBean = (VideoBean) items.get(position - 1);
            // Calls equals on the current item's time, so that time must be non-null; if the
            // previous item's time is null, the row counts as changed.
            return !selfBean.getTime().equals(formerBean.getTime());
        }
    }
}
