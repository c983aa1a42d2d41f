/*
 * Shows screenshots as thumbnails, each loaded by Glide from the file at its PhotoBean path. A
 * tapped thumbnail's position goes to the OnScreenshotClickListener given at construction. The
 * adapter keeps the list object it is handed and refills that same object when the contents are
 * replaced.
 */
package cn.synenia.jkf.screenshare.phone.adapter;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.multimedia.bean.PhotoBean;

import java.io.File;
import java.util.List;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ScreenshotViewHolder> {

    private Context context;
    private List screenshots;
    private OnScreenshotClickListener listener;

    public ScreenshotAdapter(Context ctx, List list, OnScreenshotClickListener clickListener) {
        context = ctx;
        screenshots = list;
        listener = clickListener;
    }

    @Override
    public void onBindViewHolder(ScreenshotViewHolder holder, int position) {
        holder.bindItem(holder, position);
    }

    @Override
    public ScreenshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(LayoutIds.itemScreenshot, parent, false);
        return new ScreenshotViewHolder(inflate);
    }

    public void replaceScreenshots(List newList) {
        // Clears and refills the very list passed to the constructor, so the caller's list changes
        // with it. Nothing is signalled to RecyclerView here, so rows show the new items only
        // after a notify call on this adapter.
        screenshots.clear();
        screenshots.addAll(newList);
    }

    @Override
    public int getItemCount() {
        return screenshots.size();
    }

    class ScreenshotViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        ScreenshotViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            imageView = view.findViewById(ViewIds.thumbnailImage);
        }

        void bindItem(ScreenshotViewHolder holder, int position) {
            // Each list item must be a PhotoBean; its path is wrapped in a File, so Glide loads it
            // from local storage into this holder's image.
            Glide.with(context).load(new File(((PhotoBean) screenshots.get(position)).getPath())).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });
        }
    }

    public interface OnScreenshotClickListener {
        void onItemClick(int position);
    }
}
