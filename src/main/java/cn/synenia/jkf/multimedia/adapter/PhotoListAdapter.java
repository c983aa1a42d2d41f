/*
 * Binds PhotoBean items to rows with a thumbnail, name, size and action button, and shows a time
 * heading above the first photo of each time group. AppConfig.isAlternateModel() switches both the
 * thumbnail style and the button text. Button taps go to the BeanCallback set by
 * setOnItemClickListener. isNewDate compares each item's time with the item before it to decide
 * where headings go.
 */
package cn.synenia.jkf.multimedia.adapter;

import app.utils.AppConfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import callbacks.BeanCallback;

import cn.synenia.jkf.multimedia.bean.PhotoBean;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.ViewIds;

import transform.RoundCornerTransform;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoListViewHolder> {
    private Context context;
    /**
     * Every item must be a PhotoBean; equal times must sit next to each other to share one
     * heading.
     */
    private List photos;

    private BeanCallback itemClickListener;

    public PhotoListAdapter(Context context, List photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public void onBindViewHolder(PhotoListViewHolder holder, int position) {
        holder.bindData(holder, position);
    }

    @Override
    public PhotoListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.itemPhotoList, parent, false);
        return new PhotoListViewHolder(view);
    }

    class PhotoListViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;  // 图片拍摄时间
        Button actionButton;
        ImageView thumbView; // 图片缩略图
        TextView nameView;  // 图片名称
        TextView sizeView;  // 图片大小

        PhotoListViewHolder(View itemView) {
            super(itemView);

            initViews(itemView);
        }

        private void initViews(View itemView) {
            this.dateView = itemView.findViewById(ViewIds.dateText);
            this.actionButton = itemView.findViewById(ViewIds.itemAction);
            this.thumbView = itemView.findViewById(ViewIds.thumbImage);
            this.nameView = itemView.findViewById(ViewIds.nameText);
            this.sizeView = itemView.findViewById(ViewIds.sizeText);
        }

        private void onItemClick(PhotoBean photoBean, int pos, View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemResult(photoBean, pos);
            }
        }

        void bindData(PhotoListViewHolder holder, int position) {
            PhotoBean photoBean = (PhotoBean) photos.get(position);
            // getPath must be non-null, as new File throws NullPointerException on null.
            File imageFile = new File(photoBean.getPath());

            // On the default model the thumbnail goes through RoundCornerTransform (argument 20);
            // the alternate model shows it as loaded. Both show a tenth-size thumbnail while the
            // full image loads.
            if (!AppConfig.isAlternateModel()) {
                Glide.with(context)
                        .load(imageFile)
                        .thumbnail(0.1f)
                        .transform(new RoundCornerTransform(context, 20))
                        .into(thumbView);
            } else {
                Glide.with(context)
                        .load(imageFile)
                        .thumbnail(0.1f)
                        .into(thumbView);
            }

            holder.nameView.setText(photoBean.getName());
            holder.sizeView.setText(photoBean.getSize());
            // The button text comes from string resources, chosen by the same model check as the
            // thumbnail.
            if (!AppConfig.isAlternateModel()){
                holder.actionButton.setText(StringIds.photoAction);
            } else {
                holder.actionButton.setText(StringIds.photoActionAlternate);
            }


            // Only the action button reports taps, with the bean and position of this bind.
            holder.actionButton.setOnClickListener(v -> onItemClick(photoBean, position, v));
            // Example with times T1, T1, T2: headings show at rows 0 and 2 and stay hidden at row
            // 1. The else branch hides the heading because a recycled holder may still show one.
            if (isNewDate(position)) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(((PhotoBean)photos.get(position)).getTime());
            } else {
                dateView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * 判断是否是新一天的图片
     */
    private boolean isNewDate(int position) {
        // Row 0 always gets a heading; getTime must be non-null because equals is called on it.
        if (position == 0) return true;

        return !((PhotoBean)photos.get(position)).getTime().equals(
                ((PhotoBean)photos.get(position-1)).getTime()
        );
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public void setOnItemClickListener(BeanCallback callback) {
        itemClickListener = callback;
    }

    /**
     * Only swaps the list reference; no notify call happens here, so the caller decides when the
     * RecyclerView redraws.
     */
    public void setData(List photos) {
        this.photos = photos;
    }
}
