/*
 * Binds PhotoBean items to thumbnail cells loaded from their file paths with Glide, and reports a
 * tap anywhere on a cell to the BeanCallback set by setOnItemClickListener. setData swaps the
 * backing list.
 */
package cn.synenia.jkf.multimedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import callbacks.BeanCallback;

import cn.synenia.jkf.multimedia.bean.PhotoBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import app.attrs.DrawableIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class PhotoChartAdapter extends RecyclerView.Adapter<PhotoChartAdapter.PhotoChartViewHolder> {

    private Context context;
    /**
     * Every item must be a PhotoBean, since bindData casts to it.
     */
    private List photos;

    private BeanCallback itemClickListener;

    public PhotoChartAdapter(Context context, List photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public void onBindViewHolder(PhotoChartViewHolder holder, int position) {
        holder.bindData(holder, position);
    }

    @Override
    public PhotoChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.itemPhotoChart, parent, false);
        return new PhotoChartViewHolder(view);
    }

    class PhotoChartViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView; // 图片缩略图

        private View rootView;
        PhotoChartViewHolder(View itemView) {
            super(itemView);

            initViews(itemView);
            // The whole item view is kept as the tap target.
            this.rootView = itemView;
        }

        private void initViews(View itemView) {
            this.thumbView = itemView.findViewById(ViewIds.thumbImage);
        }

        private void onItemClick(PhotoBean photoBean, int pos, View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemResult(photoBean, pos);
            }
        }

        void bindData(PhotoChartViewHolder holder, int position) {
            PhotoBean photoBean = (PhotoBean) photos.get(position);
            // getPath must be non-null, as new File throws NullPointerException on null.
            File imageFile = new File(photoBean.getPath());

            // 加载过程及失败时显示默认图片
            RequestOptions options = new RequestOptions()
                    .placeholder(DrawableIds.photoPlaceholder)
                    .fallback(DrawableIds.photoPlaceholder)
                    .error(DrawableIds.photoPlaceholder);

            // thumbnail(0.1f) first shows a copy at a tenth of the full size while the full image
            // loads. Loading into thumbView replaces any earlier Glide request on that view, so a
            // reused cell does not end up with the old photo.
            Glide.with(context)
                    .load(imageFile)
                    .thumbnail(0.1f)
                    .apply(options)
                    .into(thumbView);

            // Set on every bind so the tap reports this cell's current bean and position.
            holder.rootView.setOnClickListener(v -> onItemClick(photoBean, position, v));
        }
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
