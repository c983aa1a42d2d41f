/*
 * Turns a list of SettingItem into rows of two kinds, chosen by each item's type: type 1000
 * becomes an info row with a title and a value, and any other type becomes a switch row. Both
 * holders are inner classes that read the adapter's items, preferences and updateManager. In info
 * rows, id 2000 opens UpdateDialog and id 2002 edits the device name. The new name is stored in
 * AppSettings, shown in the row and sent through SessionManager on the thread pool. Switch rows
 * with id 3001 show and write the manual-invitation preference.
 */
package cn.synenia.jkf.setting.adapter;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;
import session.SessionManager;
import app.settings.AppSettings;
import app.utils.AppUtils;
import app.utils.ThreadPoolManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.SettingItem;
import cn.synenia.jkf.setting.dialog.UpdateDialog;
import cn.synenia.jkf.utils.dialog.EditDialog;
import cn.synenia.jkf.utils.update.ApkUpdater;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Shared AppSettings instance, read when rows are bound and written when a value changes.
     */
    private AppSettings preferences;
    private List<SettingItem> items;
    /**
     * Handed to every UpdateDialog opened from the version row.
     */
    private ApkUpdater updateManager;

    public SettingAdapter(Context context, List<SettingItem> items, ApkUpdater updateManager) {
        this.context = context;
        this.items = items;
        this.updateManager = updateManager;
        this.preferences = AppSettings.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type returned here is what onCreateViewHolder receives as viewType.
        return items.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch relies on onCreateViewHolder having built the holder class that matches this
        // position's type.
        if (holder instanceof InfoViewHolder) {
            InfoViewHolder infoHolder = (InfoViewHolder) holder;
            infoHolder.bindInfo(infoHolder, position);
        } else if (holder instanceof SwitchViewHolder) {
            SwitchViewHolder switchHolder = (SwitchViewHolder) holder;
            switchHolder.bindSwitch(switchHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only 1000 gives an info row; 1001 and any other value fall through to the switch layout.
        if (viewType != 1000) {
            View view = LayoutInflater.from(context).inflate(LayoutIds.itemSettingSwitch, parent, false);
            return new SwitchViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(LayoutIds.itemSettingInfo, parent, false);
            return new InfoViewHolder(view);
        }

    }

    public class InfoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView valueView;
        private View rootView; // 保存根View

        public InfoViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
            rootView = itemView;
        }

        private void bindViews(View itemView) {
            titleView = itemView.findViewById(ViewIds.infoTitle);
            valueView = itemView.findViewById(ViewIds.infoValue);
        }

        /**
         * Type 3 is this phone's name, the type the box also uses to rename a client.
         */
        private static void sendName(String value) {
            SessionManager.getInstance().sendString(3, value);
        }

        private void saveValue(InfoViewHolder holder, String value) {
            preferences.setDeviceName(value);
            holder.valueView.setText(value);
            // Only the send goes to the thread pool. The preference write and the label update
            // finish first on the calling thread.
            ThreadPoolManager.getInstance().execute(() -> sendName(value));
        }

        /**
         * Ids other than 2000 and 2002 do nothing on click.
         */
        private void onItemClick(SettingItem item, InfoViewHolder holder, View v) {
            switch (item.getId()) {
                case 2000: // 检查新版本
                    UpdateDialog updateDialog = new UpdateDialog(context, updateManager);
                    updateDialog.show();
                    break;
                case 2002:
                    // The confirmed text goes to saveValue together with this row's holder, so the
                    // label updates without a rebind.
                    EditDialog editDialog = new EditDialog(context, 4000);
                    editDialog.setOnConfirmListener(value -> {
                        saveValue(holder, value);
                    });
                    editDialog.show();
                    break;
            }
        }

        /**
         * For id 2000 the value shows the installed version name, and for 2002 the stored device
         * name; other ids only get their title. Each bind sets a new click listener, replacing the
         * one from the holder's previous position.
         */
        void bindInfo(InfoViewHolder holder, int position) {
            SettingItem item = items.get(position);

            holder.titleView.setText(item.getTitle());

            switch (item.getId()) {
                case 2000: // 检查新版本
                    holder.valueView.setText(AppUtils.getVersionName(context));
                    break;
                case 2002:
                    holder.valueView.setText(preferences.getDeviceName());
                    break;
            }

            holder.rootView.setOnClickListener(v -> onItemClick(item, holder, v));
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        Switch switchView;
        private View rootView;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
            rootView = itemView;
        }

        private void bindViews(View itemView) {
            titleView = itemView.findViewById(ViewIds.switchTitle);
            switchView = itemView.findViewById(ViewIds.switchToggle);
        }

        private void toggleSwitch(SwitchViewHolder holder, View v) {
            // Flipping the checked state fires the OnCheckedChangeListener set in bindSwitch, so a
            // tap anywhere on the row saves the new value, just as a tap on the switch does.
            holder.switchView.setChecked(!this.switchView.isChecked());
        }

        private void onSwitchChanged(SettingItem item, CompoundButton buttonView, boolean isChecked) {
            // Only id 3001 is saved; other switch rows change on screen but are not stored.
            if (item.getId() == 3001) {
                preferences.setAcceptInvitationManually(isChecked);
            }
        }

        void bindSwitch(SwitchViewHolder holder, int position) {

            SettingItem item = items.get(position);
            holder.titleView.setText(item.getTitle());
            if (item.getId() == 3001) {
                // The stored preference is applied before the change listener is attached below,
                // so on a newly created holder this setChecked writes nothing back.
                switchView.setChecked(preferences.isAcceptInvitationManually());
            }

            holder.rootView.setOnClickListener(v -> toggleSwitch(holder, v));
            holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onSwitchChanged(item, buttonView, isChecked)
            );
        }
    }
}
