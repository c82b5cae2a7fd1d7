/*
 * Hosts the four bottom-navigation screens and the app menu, and sets up shared services at start.
 * onCreate wires navigation, may start the statistics core once, and stores a PermissionHelper in
 * AppState. onRequestPermissionsResult later reads that helper back to persist grant and denial
 * records in its preferences and to report through its callback. Results from the install page are
 * passed on to the nav host's child fragments, and menu items open info pages, the system app
 * settings, or toasts.
 */
package com.example.magictools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import permission.PermissionDialogListener;
import permission.PermissionHelper;

import app.stat.ActivityTracker;
import app.stat.AppInitState;
import app.stat.ConsentManager;
import app.stat.StartupTask;
import app.stat.StatCore;

import state.AppState;

import version.VersionInfo;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashSet;

public class MainActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top-level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_export, R.id.navigation_file_list, R.id.navigation_gallery, R.id.navigation_image_process)
                .build();
        // The nav controller drives both the action bar title and the bottom bar; because all four
        // destinations are top-level, none of them shows an up arrow.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // Stored in AppState for use outside this activity.
        AppState.bottomNavView = navView;

        // 统计初始化
        // Until consent is ready, ConsentManager is flagged as awaiting it.
        if (!AppInitState.getInstance().consentReady) {
            ConsentManager.awaitingConsent = true;
        }
        Context appContext = getApplicationContext();
        // TextUtils.isEmpty is also true for a null key, so statistics start is tried only with a
        // non-empty app key and while consent is not ready.
        if (!TextUtils.isEmpty(AppInitState.getInstance().getAppKey(appContext)) && appContext != null
                && !AppInitState.getInstance().consentReady) {
            // 检查调用栈中是否经过 Application.onCreate
            boolean fromApplication = false;
            // Scans the current call stack for an onCreate frame whose class is an Application
            // subclass. On an ordinary activity launch the only onCreate frames belong to
            // activities, so fromApplication stays false; classes that cannot be loaded are
            // skipped.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (StackTraceElement element : stackTrace) {
                String methodName = element.getMethodName();
                if (TextUtils.isEmpty(methodName) || !methodName.equals("onCreate")) {
                    continue;
                }
                Class<?> clazz = null;
                try {
                    clazz = Class.forName(element.getClassName());
                } catch (Throwable ignored) {
                }
                if (clazz != null && Application.class.isAssignableFrom(clazz)) {
                    fromApplication = true;
                    break;
                }
            }
            // Runs only when ActivityTracker is not yet initialized. The context is attached, and
            // a StartupTask carrying the start time and the stack result is posted to the core's
            // own handler, so that work runs later on that handler's thread.
            if (!ActivityTracker.isInitialized(appContext)) {
                StatCore statCore = StatCore.getInstance();
                if (appContext != null) {
                    statCore.attachContext(appContext);
                    long startTime = System.currentTimeMillis();
                    statCore.handler.post(new StartupTask(statCore, appContext, startTime, fromApplication));
                }
            }
        }

        // Must exist before any permission request, because onRequestPermissionsResult reads the
        // helper and its prefs back from AppState.
        AppState.permissionHelper = new PermissionHelper(this, new EmptyPermissionCallback());
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PermissionHelper's request code is handled; other codes just reach super.
        if (PermissionHelper.REQUEST_CODE == requestCode) {
            PermissionHelper helper = AppState.permissionHelper;
            // 记录被拒绝的权限及拒绝次数
            ArrayList<String> deniedList = new ArrayList<>();
            // grantResults[i] belongs to permissions[i]. Denied entries go into the
            // "denied_permissions" set and raise "denial_count_<permission>" by one; granted
            // entries are removed from the set and their count is deleted.
            for (int i = 0; i < permissions.length; i++) {
                int grantResult = grantResults[i];
                SharedPreferences prefs = helper.prefs;
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permissions[i]);
                    String permission = permissions[i];
                    // The stored set is copied into a new HashSet before editing, since
                    // SharedPreferences forbids changing the instance that getStringSet returns.
                    HashSet<String> deniedSet = new HashSet<>(prefs.getStringSet("denied_permissions", new HashSet<>()));
                    deniedSet.add(permission);
                    prefs.edit().putStringSet("denied_permissions", deniedSet).apply();
                    int denialCount = helper.getDenialCount(permission);
                    prefs.edit().putInt("denial_count_" + permission, denialCount + 1).apply();
                } else {
                    String permission = permissions[i];
                    HashSet<String> deniedSet = new HashSet<>(prefs.getStringSet("denied_permissions", new HashSet<>()));
                    deniedSet.remove(permission);
                    prefs.edit().putStringSet("denied_permissions", deniedSet).apply();
                    prefs.edit().remove("denial_count_" + permission).apply();
                }
            }
            // An empty result, which Android delivers when a request is interrupted, also counts
            // as all granted here.
            boolean allGranted = deniedList.isEmpty();
            PermissionHelper.PermissionCallback callback = helper.callback;
            if (allGranted) {
                callback.onPermissionsGranted();
            } else {
                // 每拒绝两次提示一次去设置中开启
                for (String permission : deniedList) {
                    int denialCount = helper.getDenialCount(permission);
                    // The dialog appears on even counts from 2: denials 1 and 3 stay silent, while
                    // 2, 4 and 6 prompt. Each qualifying permission gets its own dialog; its
                    // positive button runs PermissionDialogListener and its negative button just
                    // closes it.
                    if (denialCount >= 2 && denialCount % 2 == 0) {
                        new AlertDialog.Builder(helper.activity).setTitle("权限需要")
                                .setMessage("为了更好地使用应用功能，建议您前往设置中开启必要权限")
                                .setPositiveButton("去设置", new PermissionDialogListener(0, helper))
                                .setNegativeButton("取消", null).show();
                    }
                }
                // The callback receives only this round's denials, after any dialogs have been
                // shown.
                callback.onPermissionsDenied(deniedList);
            }
        }
    }

    /** The "install unknown apps" page (request 500, opened by VersionInfo.install) answers to the screen shown. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes stop at super. Every child fragment of the nav host gets the result
        // and decides whether to react; findFragmentById must find the nav host here.
        if (requestCode == 500) {
            for (Fragment fragment : getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main)
                    .getChildFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated load_menu visible.
        getMenuInflater().inflate(R.menu.load_menu, menu);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        // The three info items open OtherInfoActivity with the page address in the "url" extra and
        // return true; the toast items return true as well.
        switch (item.getItemId()) {
            case R.id.help_notice:
                intent.putExtra("url", "https://www.tools-site.example/help");
                intent.setClass(MainActivity.this, OtherInfoActivity.class);
                startActivity(intent);
                return true;
            case R.id.main_info:
                intent.putExtra("url", "https://www.tools-site.example/userinfo");
                intent.setClass(MainActivity.this, OtherInfoActivity.class);
                startActivity(intent);
                return true;
            case R.id.main_private:
                intent.putExtra("url", "https://www.tools-site.example/private");
                intent.setClass(MainActivity.this, OtherInfoActivity.class);
                startActivity(intent);
                return true;
            case R.id.main_author:
                String notice = "投诉建议邮箱(7个工作日内反馈)\nfeedback@tools-site.example";
                Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
                return true;
            case R.id.main_set:
                // Opens the system details page for this package; unlike the other cases it uses
                // break, so the item goes on to super, whose result is returned.
                intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                intent.setData(uri);
                this.startActivity(intent);
                break;
            case R.id.main_aboutus:
                Toast.makeText(this, "关于我们，当前版本V" + VersionInfo.getVersionName(MainActivity.this), Toast.LENGTH_LONG).show();
                return true;
            case R.id.main_cp:
                String oks = "ICP备00000000号-1A";
                Toast.makeText(this, oks, Toast.LENGTH_LONG).show();
                return true;
        }
        // Any item not listed above also reaches super.
        return super.onOptionsItemSelected(item);
    }
}
