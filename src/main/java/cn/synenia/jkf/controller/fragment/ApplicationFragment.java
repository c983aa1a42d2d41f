/*
 * Shows app entries in a four-column grid. The list comes from the host ControllerActivity or from
 * JSON stored in its preferences, and it is replaced whenever a List is posted on the message bus.
 * The bus subscriber is registered in onCreate and removed in onDestroy, so it outlives each view
 * and checks that the grid exists before touching it.
 */
package cn.synenia.jkf.controller.fragment;

import app.utils.JsonUtils;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.controller.ControllerActivity;
import cn.synenia.jkf.controller.adapter.AppListAdapter;

import cn.synenia.jkf.controller.apk.AppInfo;

import event.MessageBus;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class ApplicationFragment extends BaseFragment {

    private RecyclerView recyclerView;

    private AppListAdapter adapter;

    private List apps;

    // A list posted on the bus (the box's, or the stored one) replaces the grid's.
    private final MessageBus.Subscriber appsSubscriber = event -> {
        if (event instanceof List) {
            apps = (List) event;
            // This also writes apps, so a list delivered before setupViews builds its adapter is
            // the one that adapter is built on.
            if (recyclerView != null) recyclerView.setAdapter(adapter = new AppListAdapter(getContext(), apps));
        }
    };

    private void findViews(View decorView) {
        recyclerView = decorView.findViewById(ViewIds.appList);
    }

    public static ApplicationFragment newInstance() {
        return new ApplicationFragment();
    }

    @Override
    protected void setupViews(View view) {
        findViews(view);

        // Once apps is set it is kept across view re-creation, so a rebuilt view reuses it without
        // asking the activity again.
        if (apps == null) {
            FragmentActivity activity = getActivity();
            // The cast that follows ties this fragment to ControllerActivity; any other host
            // activity throws ClassCastException here.
            Objects.requireNonNull(activity);
            apps = ((ControllerActivity) activity).getAppList();
            // With no list from the activity, the JSON stored under "apps" is parsed and posted on
            // the bus, which fills the grid. "default_value" is used when the key is missing.
            if (apps == null) {
                String appsJson = ((ControllerActivity) activity).appListPrefs.getString("apps", "default_value");
                AppInfo[] info = JsonUtils.fromJson(appsJson, AppInfo[].class);
                MessageBus.post(info == null ? null : Arrays.asList(info));
            }
        }

        adapter = new AppListAdapter(getContext(), apps);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.fragmentApplication;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageBus.register(appsSubscriber);
    }

    @Override
    public void onDestroy() {
        MessageBus.unregister(appsSubscriber);
        super.onDestroy();
    }

}
