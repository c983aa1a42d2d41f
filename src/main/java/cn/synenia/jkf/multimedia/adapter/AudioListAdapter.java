/*
 * Binds a list of AudioBean items to rows showing name and duration, grouped by first letter. Each
 * row compares its letter with its neighbours through isFirstOfLetter and isLastOfLetter. That
 * comparison chooses a single, top, middle or bottom background, whether the letter heading shows
 * and whether the divider shows. Taps on a row's action view go to the BeanCallback set through
 * setOnItemClickListener, with the bean and its adapter position.
 */
package cn.synenia.jkf.multimedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.BeanCallback;

import cn.synenia.jkf.multimedia.bean.AudioBean;

import java.util.List;

import app.attrs.DrawableIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioListViewHolder> {

    private Context context;
    /**
     * Kept by reference as passed in; every item must be an AudioBean, since bindData and the
     * letter checks cast to it.
     */
    private List audios;

    /**
     * May stay null, in which case taps are ignored.
     */
    private BeanCallback itemClickListener;

    public AudioListAdapter(Context context, List audios) {
        this.context = context;
        this.audios = audios;
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    @Override
    public void onBindViewHolder(AudioListViewHolder holder, int position) {
        holder.bindData(holder, position);
    }

    @Override
    public AudioListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.itemAudioList, parent, false);
        return new AudioListViewHolder(view);
    }

    class AudioListViewHolder extends RecyclerView.ViewHolder {
        TextView letterView;    // 首字拼音
        TextView clickView;
        TextView nameView;      // 音频名称
        TextView durationView;  // 音频时长
        ConstraintLayout containerLayout;
        View dividerView;

        AudioListViewHolder(View itemView) {
            super(itemView);

            initViews(itemView);
        }

        private void initViews(View itemView) {
            this.letterView = itemView.findViewById(ViewIds.letterText);
            this.clickView =itemView.findViewById(ViewIds.itemAction);
            this.nameView = itemView.findViewById(ViewIds.nameText);
            this.durationView = itemView.findViewById(ViewIds.durationText);
            this.containerLayout = itemView.findViewById(ViewIds.audioItemLayout);
            this.dividerView = itemView.findViewById(ViewIds.divider);
        }

        /**
         * Item点击事件处理
         * @param audioBean 列表元素
         * @param pos 位置
         * @param v View
         */
        private void onItemClick(AudioBean audioBean, int pos, View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemResult(audioBean, pos);
            }
        }

        void bindData(AudioListViewHolder holder, int position) {
            // The click listener is set on every bind so it captures the bean and position of this
            // binding, not those of the row the holder showed before.
            AudioBean bean = (AudioBean) audios.get(position);
            holder.nameView.setText(bean.getName());
            holder.durationView.setText(bean.getShowDuration());

            holder.clickView.setOnClickListener(v -> onItemClick(bean, position, v));

            // Example with letters A, A, B: row 0 is first only (top background, letter A, divider
            // shown), row 1 is last only (bottom, no letter, no divider), and row 2 is both
            // (single background, letter B, no divider).
            boolean isFirst = isFirstOfLetter(position);
            boolean isLast = isLastOfLetter(position);
            // Every branch sets the letter, background and divider, because a recycled holder
            // still carries the previous row's state.
            if (isFirst && isLast) {
                letterView.setVisibility(View.VISIBLE);
                letterView.setText(((AudioBean)audios.get(position)).getFirstLetter());
                containerLayout.setBackground(context.getDrawable(DrawableIds.itemBgSingle));
                dividerView.setVisibility(View.GONE);

            } else if (isFirst) {
                letterView.setVisibility(View.VISIBLE);
                letterView.setText(((AudioBean)audios.get(position)).getFirstLetter());
                containerLayout.setBackground(context.getDrawable(DrawableIds.itemBgTop));
                dividerView.setVisibility(View.VISIBLE);

            } else if (isLast) {
                letterView.setVisibility(View.GONE);
                containerLayout.setBackground(context.getDrawable(DrawableIds.itemBgBottom));
                dividerView.setVisibility(View.GONE);
            } else {
                letterView.setVisibility(View.GONE);
                containerLayout.setBackground(context.getDrawable(DrawableIds.itemBgMiddle));
                dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 判断该条目是否是同一首字母分组中的第一项
     * @param position 位置
     */
    private boolean isFirstOfLetter(int position) {
        // Row 0 always starts a group; any other row starts one when its letter differs from the
        // row before. getFirstLetter must be non-null because equals is called on it.
        if (position == 0) return true;

        return !((AudioBean)audios.get(position)).getFirstLetter().equals(
                ((AudioBean)audios.get(position - 1)).getFirstLetter()
        );
    }

    /**
     * 判断该条目是否是同一首字母分组中的最后一项
     * @param position 位置
     */
    private boolean isLastOfLetter(int position) {
        // The last row always ends a group, which also keeps position + 1 within the list.
        if (position == getItemCount() - 1) return true;

        return !((AudioBean)audios.get(position)).getFirstLetter().equals(
                ((AudioBean)audios.get(position + 1)).getFirstLetter()
        );
    }


    /**
     * Read at tap time, so a new callback applies to rows that are already bound without a rebind.
     */
    public void setOnItemClickListener(BeanCallback callback) {
        itemClickListener = callback;
    }
}
