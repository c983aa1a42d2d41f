package cn.synenia.jkf.setting;

import app.ArrayIds;
import app.attrs.ColorIds;
import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.ViewIds;
import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ToastUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.SettingItem;
import cn.synenia.jkf.setting.adapter.SettingAdapter;
import cn.synenia.jkf.utils.update.ApkUpdater;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {

    // 关键成员变量
    private ApkUpdater updateManager; // 检查升级
    private RecyclerView recyclerView;

    private View backButton;
    private View copyrightView;
    private View privacyView;

    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(ViewIds.settingList);

        backButton = rootView.findViewById(ViewIds.back);
        copyrightView = rootView.findViewById(ViewIds.serverAgreement);
        privacyView = rootView.findViewById(ViewIds.privacyPolicy);

        // All three buttons share onItemClick, which dispatches on the clicked view's id.
        backButton.setOnClickListener(v -> onItemClick(v));
        copyrightView.setOnClickListener(v -> onItemClick(v));
        privacyView.setOnClickListener(v -> onItemClick(v));
    }

    /**
     * Item type 1000 marks info rows and 1001 marks switch rows; SettingAdapter inflates the info
     * layout only for 1000 and the switch layout for anything else.
     */
    private void initList() {
        List<SettingItem> itemList = new ArrayList<>();

        String[] infoTitles = getResources().getStringArray(ArrayIds.settingInfoTitles);
        for (int i = 0; i < infoTitles.length; i++) {
            // Each title takes its id from the same index in AppConfig.horionIds, so that array
            // must be at least as long as the title array or this throws
            // ArrayIndexOutOfBoundsException; for example, three titles need horionIds[0] to
            // horionIds[2].
            itemList.add(new SettingItem(infoTitles[i], AppConfig.horionIds[i], 1000));
        }

        String[] switchTitles = getResources().getStringArray(ArrayIds.settingSwitchTitles);
        for (int i = 0; i < switchTitles.length; i++) {
            // Same index pairing with AppConfig.legacyIds for the switch rows, which come after
            // all info rows in the list.
            itemList.add(new SettingItem(switchTitles[i], AppConfig.legacyIds[i], 1001));
        }

        SettingAdapter adapter = new SettingAdapter(this, itemList, updateManager);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    private void onItemClick(View v) {
        int id = v.getId();
        if (id == ViewIds.back) {
            finish();
        } else if (id == ViewIds.serverAgreement) {
            Intent intent = new Intent(this, CopyrightActivity.class);
            intent.putExtra("intent_copyright_type", 0);
            startActivity(intent);
        } else if (id == ViewIds.privacyPolicy) {
            Intent intent = new Intent(this, CopyrightActivity.class);
            intent.putExtra("intent_copyright_type", 1);
            startActivity(intent);
        }
    }

    /**
     * Passed to ApkUpdater as its callback; opens the system page where the user can allow this
     * package to install apps, tagging the request with code 1 so onActivityResult can match it.
     */
    private void requestInstallPermission() {
        Uri packageUri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        startActivityForResult(intent, 1); // 申请权限
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) { // 授权结果回调
            // 检查用户是否已授权安装未知来源应用权限
            boolean canInstallFromSource = getPackageManager().canRequestPackageInstalls();
            // The result code is not used; the grant is read again from the PackageManager, so
            // only the actual permission state decides between installing and the toast.
            if (canInstallFromSource) {
                if (updateManager != null) {
                    updateManager.installApk();
                }
            } else {
                ToastUtils.showShortToast(this, this.getString(StringIds.installPermissionDenied));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySetting);
        View rootView = getWindow().getDecorView();// 绑定视图

        bindViews(rootView);
        AppUtils.setTransparentStatusBar(this, ColorIds.statusBar);

        // Must be created before initList, which passes this instance to SettingAdapter; the
        // adapter, and through it UpdateDialog, use the same updater that onActivityResult calls
        // installApk on.
        updateManager = new ApkUpdater(this, () -> requestInstallPermission());

        initList();
    }
}
