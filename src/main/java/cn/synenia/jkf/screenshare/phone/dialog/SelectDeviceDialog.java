/*
 * Lets the user pick one device from a list and hands the pick to a DeviceSelectListener on
 * confirm. onCreate wraps the constructor's list in a DeviceAdapter, which reports each tap
 * through setSelectedDevice, and that method only records the latest choice. Confirm delivers that
 * choice if there is one, then closes; cancel just closes. A tip line shows the network name when
 * AppUtils reports Wi-Fi or Ethernet. The refresh methods let the caller update the tip and the
 * list while the dialog is open.
 */
package cn.synenia.jkf.screenshare.phone.dialog;

import app.utils.AppUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.screenshare.phone.adapter.DeviceAdapter;

import java.util.List;

import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

import app.device.DeviceInfo;

public class SelectDeviceDialog extends AppCompatDialog {

    /**
     * Raw List handed to the adapter as given; this class never changes it.
     */
    private List devices;
    private Context context;
    private DeviceSelectListener listener;

    private RecyclerView deviceList;
    private DeviceAdapter adapter;
    private TextView tipView;
    private View cancelButton;
    private View confirmButton;
    /**
     * Stays null until a row is tapped, and a later tap replaces it.
     */
    private DeviceInfo selectedDevice;

    public SelectDeviceDialog(Context context, List devices){
        super(context, StyleableIds.dialogTheme);

        this.context = context;
        this.devices = devices;
    }

    public interface DeviceSelectListener{
        void onDeviceSelected(DeviceInfo device);
    }

    private void bindViews(View view) {
        deviceList = view.findViewById(ViewIds.rvDevices);
        tipView = view.findViewById(ViewIds.tvTip);
        cancelButton = view.findViewById(ViewIds.btnCancel);
        confirmButton = view.findViewById(ViewIds.btnConfirm);

        cancelButton.setOnClickListener(v -> onButtonClick(v));
        confirmButton.setOnClickListener(v -> onButtonClick(v));
    }

    private void initList() {
        adapter = new DeviceAdapter(context, devices);
        adapter.setOnDeviceSelectedListener(deviceInfo -> setSelectedDevice(deviceInfo));
        deviceList.setLayoutManager(new LinearLayoutManager(context));
        deviceList.setAdapter(adapter);
        if (AppUtils.isWifiOrEthernet(context)){
            // The networkTip string takes the SSID as its single format argument.
            String wifiStr = String.format(context.getString(StringIds.networkTip), AppUtils.getWifiSsid(context));
            tipView.setText(wifiStr);
        }
    }

    private void setSelectedDevice(DeviceInfo selectedDevice){
        this.selectedDevice = selectedDevice;
    }

    private void onButtonClick(View view){
        int id = view.getId();
        if (id == ViewIds.btnCancel){
            dismiss();
        }else if (id == ViewIds.btnConfirm){
            // With nothing selected or no listener set, confirm only closes the dialog.
            if (listener != null && selectedDevice != null) listener.onDeviceSelected(selectedDevice);
            dismiss();
        }
    }

    /**
     * Uses the adapter built in onCreate, so it needs the dialog to have been created first.
     */
    public void refreshDevices(){
        adapter.refresh();
    }

    public void updateStatus(){
        // Off Wi-Fi and Ethernet the tip is cleared and the list reloaded; on them only the tip is
        // rewritten.
        if (AppUtils.isWifiOrEthernet(context)){
            String wifiStr = String.format(context.getString(StringIds.networkTip), AppUtils.getWifiSsid(context));
            tipView.setText(wifiStr);
        }else{
            tipView.setText("");
            refreshDevices();
        }
    }

    public void refreshAll(){
        // Unlike updateStatus, this writes the tip without checking the network type first.
        String wifiStr = String.format(context.getString(StringIds.networkTip), AppUtils.getWifiSsid(context));
        tipView.setText(wifiStr);
        refreshDevices();
    }

    public void setListener(DeviceSelectListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialogSelectDevice);
        bindViews(getWindow().getDecorView());
        initList();
    }
}
