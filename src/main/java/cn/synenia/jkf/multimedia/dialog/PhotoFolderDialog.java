/*
 * Shows a list of media folders in a full-width, fixed-height dialog pinned near the top of the
 * screen, and reports which folder the user taps. The inner adapter reads the constructor's list
 * directly and treats each element as a FolderBean. Each row shows the folder's name and resource
 * count, plus a cover loaded from the first resource's file path when there is one. The dialog is
 * built on the first show call and reused after that. A tap passes the row position to the
 * listener, records it as the selected index and dismisses the dialog.
 */
package cn.synenia.jkf.multimedia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.multimedia.bean.FolderBean;
import cn.synenia.jkf.multimedia.bean.PhotoBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import media.MediaRepository;

import app.attrs.DimenIds;
import app.attrs.DrawableIds;
import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

public class PhotoFolderDialog {

    private Context context;
    /**
     * Raw list held by reference; each element must be a FolderBean, or binding that row throws
     * ClassCastException.
     */
    private List folders;
    private Dialog dialog;
    private OnFolderSelectListener listener;
    /**
     * Position of the last folder picked; it starts at 0, the first folder, and moves on each tap.
     */
    private int selectedIndex = 0;

    public PhotoFolderDialog(Context context, List list) {
        this.context = context;
        MediaRepository.getInstance(context);
        this.folders = list;
    }

    private void initRecycler(View view) {
        RecyclerView recyclerView = view.findViewById(ViewIds.folderList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new PhotoFolderAdapter());
    }

    public void setListener(OnFolderSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Because the window is built only once, later calls reuse the same view, adapter and
        // window settings and just show again.
        if (dialog == null) {
            dialog = new Dialog(context);
            // Inflated without a parent, so the window size comes from the setLayout call below
            // rather than from the root's own layout params.
            View inflate = LayoutInflater.from(context).inflate(LayoutIds.dialogPhotoFolder, null);
            initRecycler(inflate);
            dialog.setContentView(inflate);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            Window window = dialog.getWindow();
            if (window != null) {
                // The dialog spans the screen width and has a fixed height.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(DimenIds.folderDialogHeight));
                // With top gravity the y offset set below is measured down from the top edge.
                window.setGravity(Gravity.TOP);
                window.setWindowAnimations(StyleableIds.folderDialogAnimation);
                // Clearing the decor view's padding lets the content reach the window's edges.
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The background is transparent and dim-behind is cleared, so the content behind is
                // not darkened.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.y = context.getResources().getDimensionPixelSize(DimenIds.folderDialogOffsetY);
                window.setAttributes(attributes);
            }
        }
        dialog.show();
    }

    public interface OnFolderSelectListener {
        void onSelect(int index);
    }

    public class PhotoFolderAdapter extends RecyclerView.Adapter<PhotoFolderAdapter.PhotoFolderViewHolder> {

        @Override
        public void onBindViewHolder(PhotoFolderViewHolder holder, int position) {
            // Binding is delegated to the holder, which receives itself and fills its own views.
            holder.bind(holder, position);
        }

        @Override
        public void onBindViewHolder(
            PhotoFolderViewHolder holder,
            int position,
            List payloads
        ) {
            // Payload-only updates leave the item as it is
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public PhotoFolderViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
        ) {
            View view = LayoutInflater
                .from(context)
                .inflate(LayoutIds.itemPhotoFolder, parent, false);

            return new PhotoFolderViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // One row per folder; an empty list shows no rows.
            return folders.size();
        }

        public class PhotoFolderViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            TextView countText;
            ImageView coverImage;
            private View itemView;

            public PhotoFolderViewHolder(View itemView) {
                super(itemView);
                bindViews(itemView);
                this.itemView = itemView;
            }

            private void bindViews(View view) {
                nameText = view.findViewById(ViewIds.folderName);
                countText = view.findViewById(ViewIds.folderCount);
                coverImage = view.findViewById(ViewIds.folderCover);
            }

            /**
             * The dialog field is reached through the outer instance and is non-null here, because
             * rows only exist after show has built the dialog.
             */
            private void onItemClick(int position, View view) {
                if (listener != null) {
                    listener.onSelect(position);
                }

                notifyItemChanged(selectedIndex, "select_change");
                selectedIndex = position;
                dialog.dismiss();
            }

            public void bind(
                PhotoFolderViewHolder holder,
                int pos
            ) {
                // Adapter positions map one-to-one onto the folder list, so pos indexes it
                // directly.
                FolderBean folderBean = (FolderBean) folders.get(pos);
                holder.nameText.setText(folderBean.getName());
                // The count is the format argument of the string resource; for example, a folder
                // with 12 resources passes 12.
                holder.countText.setText(context.getString(
                    StringIds.folderCountFormat,
                    folderBean.getResourceCount()
                ));

                // Folders with no resources make no image request at all.
                if (!folderBean.getResourceList().isEmpty()) {
                    PhotoBean photoBean = (PhotoBean) folderBean.getResourceList().get(0);

                    File file = new File(photoBean.getPath());
                    // A single drawable covers loading, a null model and a failed load, so a
                    // missing file still shows the placeholder.
                    RequestOptions requestOptions = new RequestOptions()
                        .placeholder(DrawableIds.folderCoverPlaceholder)
                        .fallback(DrawableIds.folderCoverPlaceholder)
                        .error(DrawableIds.folderCoverPlaceholder);

                    Glide
                        .with(context)
                        .load(file)
                        .thumbnail(0.1f)
                        .apply(requestOptions)
                        .into(holder.coverImage);
                }

                // A new click listener is set on every bind, replacing the one from the row's
                // previous position.
                holder.itemView.setOnClickListener(view -> onItemClick(pos, view));
            }
        }
    }
}
