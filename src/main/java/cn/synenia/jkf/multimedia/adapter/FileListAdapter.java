/*
 * Binds a list of FileBean items to rows showing a type icon, name and size, drawn as one rounded
 * block. bindData picks the icon from the file's type code and the block shape from the row's
 * place in the whole list. Taps on each row's action view go to the BeanCallback set with
 * setOnItemClickListener, together with the bean and its position.
 */
package cn.synenia.jkf.multimedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.BeanCallback;

import cn.synenia.jkf.multimedia.bean.FileBean;

import java.util.List;

import app.attrs.DrawableIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileListViewHolder> {

    private Context context;
    /**
     * Kept by reference as passed in; every item must be a FileBean, since bindData casts to it.
     */
    private List files;

    /**
     * Null until setOnItemClickListener is called; taps before then are ignored.
     */
    private BeanCallback itemClickListener;

    public FileListAdapter(Context context, List files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public void onBindViewHolder(FileListViewHolder holder, int position) {
        holder.bindData(holder, position);
    }

    @Override
    public FileListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.itemFileList, parent, false);
        return new FileListViewHolder(view);
    }

    class FileListViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView; // 文件类型图标
        TextView nameView;  // 文件名
        TextView sizeView;  // 文件大小
        TextView clickView;
        ConstraintLayout containerLayout;
        View dividerView;

        FileListViewHolder(View itemView) {
            super(itemView);

            initViews(itemView);
        }

        private void initViews(View itemView) {
            this.iconView = itemView.findViewById(ViewIds.fileIcon);
            this.nameView = itemView.findViewById(ViewIds.nameText);
            this.sizeView = itemView.findViewById(ViewIds.sizeText);
            this.clickView =itemView.findViewById(ViewIds.itemAction);
            this.containerLayout = itemView.findViewById(ViewIds.fileItemLayout);
            this.dividerView = itemView.findViewById(ViewIds.divider);
        }

        private void onItemClick(FileBean fileBean, int pos, View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemResult(fileBean, pos);
            }
        }

        void bindData(FileListViewHolder holder, int position) {
            FileBean fileBean = (FileBean) files.get(position);

            holder.nameView.setText(fileBean.getName());
            holder.sizeView.setText(fileBean.getSize());

            // Codes 0 to 4 (doc, xls, ppt, pdf, txt) pick the doc, xls, picture, pdf and txt icons. Any
            // other code sets no icon, so the view keeps whatever it showed before.
            switch (fileBean.getFileType()) {
                case 0:
                    holder.iconView.setImageResource(DrawableIds.iconDoc);
                    break;

                case 2:
                    holder.iconView.setImageResource(DrawableIds.iconPic);
                    break;

                case 1:
                    holder.iconView.setImageResource(DrawableIds.iconXls);
                    break;

                case 3:
                    holder.iconView.setImageResource(DrawableIds.iconPdf);
                    break;

                case 4:
                    holder.iconView.setImageResource(DrawableIds.iconTxt);
                    break;
            }

            // Set on every bind so the listener carries this row's bean and position even when the
            // holder is reused.
            holder.clickView.setOnClickListener(v -> onItemClick(fileBean, position, v));

            // There is no grouping, so only the two ends of the list matter. With 3 files the rows
            // get top, middle and bottom backgrounds; with 1 file the row gets the single
            // background. The last row hides its divider, so no line shows under the block.
            boolean isFirst = position == 0;
            boolean isLast = position == files.size() - 1;
            // Each branch sets both background and divider, because a recycled holder keeps the
            // values of the row it showed before.
            if (isFirst && isLast) {
                containerLayout.setBackground(context.getDrawable(DrawableIds.itemBgSingle));
                dividerView.setVisibility(View.GONE);

            } else if (isFirst) {
                containerLayout.setBackground(context.getDrawable(DrawableIds.itemBgTop));
                dividerView.setVisibility(View.VISIBLE);

            } else if (isLast) {
                containerLayout.setBackground(context.getDrawable(DrawableIds.itemBgBottom));
                dividerView.setVisibility(View.GONE);
            } else {
                containerLayout.setBackground(context.getDrawable(DrawableIds.itemBgMiddle));
                dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Read at tap time, so a new callback also applies to rows already bound.
     */
    public void setOnItemClickListener(BeanCallback callback) {
        itemClickListener = callback;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
