/*
 * Adapts a raw list of AppInfo entries for a RecyclerView. Each row shows the app's name and an
 * icon that Glide loads over HTTP from the current device's IP, and tapping a row sends that app's
 * package name in a launch message on the shared thread pool. A null list is shown as an empty
 * one.
 */
package cn.synenia.jkf.controller.adapter;

import session.SessionManager;

import app.utils.ThreadPoolManager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.controller.apk.AppInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * A raw List whose elements are cast to AppInfo at each access.
     */
    private List apps;
    private Context context;

    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameView;

        AppViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            this.thumbnail = view.findViewById(ViewIds.appIcon);
            this.nameView = view.findViewById(ViewIds.appName);
        }

        private void sendLaunchApp(int i) {
            // Reads the list when the task runs and uses the position captured at bind time, then
            // sends the package name as string message 16399.
            SessionManager.getInstance().sendString(16399, ((AppInfo) AppListAdapter.this.apps.get(i)).getPackageName());
        }

        private void onItemClick(int i, View view) {
            ThreadPoolManager.getInstance().execute(() -> sendLaunchApp(i));
        }

        void bind(AppViewHolder appViewHolder, int i) {
            Log.d("AppListAdapter", "url: http://" + SessionManager.getInstance().getCurrentDevice().getIp() + ((AppInfo) AppListAdapter.this.apps.get(i)).getUrl().substring(((AppInfo) AppListAdapter.this.apps.get(i)).getUrl().lastIndexOf(":")) + "/" + i);
            Glide.with(AppListAdapter.this.context).load("http://" + SessionManager.getInstance().getCurrentDevice().getIp() + ((AppInfo) AppListAdapter.this.apps.get(i)).getUrl().substring(((AppInfo) AppListAdapter.this.apps.get(i)).getUrl().lastIndexOf(":")) + "/" + i).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(appViewHolder.thumbnail);
            appViewHolder.nameView.setText(((AppInfo) AppListAdapter.this.apps.get(i)).getName());
            // The listener is replaced on each bind so that it captures the row's current
            // position.
            appViewHolder.itemView.setOnClickListener(view -> onItemClick(i, view));
        }
    }

    /**
     * The given list is kept as the same instance and is not copied, while null becomes a new
     * empty ArrayList, so getItemCount never sees null.
     */
    public AppListAdapter(Context context, List list) {
        this.context = context;
        if (list != null) {
            this.apps = list;
        } else {
            this.apps = new ArrayList();
        }
    }


    public void onBindViewHolder(AppViewHolder appViewHolder, int i) {
        appViewHolder.bind(appViewHolder, i);
    }

    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AppViewHolder(LayoutInflater.from(this.context).inflate(LayoutIds.itemApp, viewGroup, false));
    }

    public int getItemCount() {
        return this.apps.size();
    }
}
