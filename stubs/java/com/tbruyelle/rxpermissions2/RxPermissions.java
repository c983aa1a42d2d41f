// Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions, not served by Maven Central):
// requestEach answers each permission from the state the host gives (checkSelfPermission) and
// emits one Permission per name, in order.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import io.reactivex.Observable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * This stub never shows a request dialog, unlike RxPermissions, so a permission that is not
     * yet held is reported as denied.
     */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.fromArray(permissions).map(name -> new Permission(name,
                ActivityCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED,
                ActivityCompat.shouldShowRequestPermissionRationale(activity, name)));
    }
}
