/*
 * Shows DeviceInfo entries as "name（ip）" rows with a check icon on the selected device, and
 * reports taps to an OnDeviceSelectedListener. A full bind marks the row whose ip equals
 * selectedDevice's ip. A tap marks its own row at once, then asks RecyclerView to rebind the
 * previously marked row with a payload, and that payload bind only unmarks it. selectedDevice and
 * selectedPosition are shared by the binds and the click handler. Text colour changes only when
 * AppConfig.isProduct1013() is true.
 */
package cn.synenia.jkf.screenshare.phone.adapter;

import app.attrs.ColorIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;
import app.device.DeviceInfo;
import session.SessionManager;
import app.utils.AppConfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.widget.LimitMarqueeTextView;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private Context context;
    private List devices;
    private OnDeviceSelectedListener selectionListener;
    /**
     * Row index last marked as selected; -1 means none has been recorded, so the first tap has no
     * old row to unmark.
     */
    private int selectedPosition = -1;
    private DeviceInfo selectedDevice;

    public DeviceAdapter(Context context, List list) {
        this.context = context;
        devices = list;
        // Starts as the session's device; each tap moves it, so a full rebind marks the last
        // tapped one.
        selectedDevice = SessionManager.getInstance().getCurrentDevice();
    }

    public void refresh() {
        // A full rebind re-marks each row by comparing its ip with selectedDevice, not with
        // selectedPosition.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        holder.bindItem(holder, position);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position, List payloads) {
        // Any non-empty payload, such as the one sent from onItemClick, takes the light path: the
        // row is only unmarked, and its text and click handler stay as last bound.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.iconView.setVisibility(View.GONE);
            if (AppConfig.isProduct1013())
                holder.nameView.setTextColor(context.getResources().getColor(ColorIds.textNormal));
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(LayoutIds.itemDevice, parent, false);
        return new DeviceViewHolder(inflate);
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        selectionListener = listener;
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        LimitMarqueeTextView nameView;
        ImageView iconView;
        View rootView;

        DeviceViewHolder(View view) {
            super(view);
            rootView = view;
            bindViews(view);
        }

        private void bindViews(View view) {
            nameView = view.findViewById(ViewIds.deviceName);
            iconView = view.findViewById(ViewIds.deviceSelected);
        }

        private void onItemClick(int position, View view) {
            iconView.setVisibility(View.VISIBLE);
            if (AppConfig.isProduct1013())
                nameView.setTextColor(context.getResources().getColor(ColorIds.textSelected));

            selectedDevice = (DeviceInfo) devices.get(position);
            if (selectionListener != null) {
                selectionListener.onDeviceSelected((DeviceInfo) devices.get(position));
            }
            // Unmark the old row only if one exists and it differs. With selectedPosition 2, a tap
            // on row 5 sends a payload bind to row 2 and then records 5; a second tap on 5 skips
            // this.
            if (selectedPosition >= 0 && selectedPosition != position) {
                notifyItemChanged(selectedPosition, "selector_change");
            }
            selectedPosition = position;
        }

        void bindItem(DeviceViewHolder holder, int position) {
            // A position at or past the end of the list leaves the row as it was.
            if (devices.size() <= position) {
                return;
            }
            
            // Label is name plus ip in full-width brackets, e.g. "Hall（192.168.1.12）".
            String name = ((DeviceInfo) devices.get(position)).getName()+ "（" + ((DeviceInfo) devices.get(position)).getIp() + "）";
            holder.nameView.setText(name);
            holder.rootView.setOnClickListener(view -> onItemClick(position, view));

            // Matched by ip, and selectedPosition is recorded so a later tap can unmark this row.
            if (selectedDevice != null && ((DeviceInfo) devices.get(position)).getIp().equals(selectedDevice.getIp())) {
                selectedPosition = position;
                iconView.setVisibility(View.VISIBLE);
                if (AppConfig.isProduct1013())
                    nameView.setTextColor(context.getResources().getColor(ColorIds.textSelected));
            } else {
                iconView.setVisibility(View.GONE);
                if (AppConfig.isProduct1013())
                    nameView.setTextColor(context.getResources().getColor(ColorIds.textNormal));
            }
        }
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DeviceInfo device);
    }
}
