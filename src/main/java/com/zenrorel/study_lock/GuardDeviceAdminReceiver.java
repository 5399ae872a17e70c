/*
 * Receives device-admin lifecycle callbacks and logs each one through DiagnosticLog. When removal
 * of admin rights is requested while StudyGuard.controlEnabled is true, it locks the screen at
 * once with DevicePolicyManager.lockNow(). In either case the returned text is what the system
 * shows on the confirmation dialog.
 */
package com.zenrorel.study_lock;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import unnamed.DiagnosticLog;
import unnamed.StudyGuard;

public final class GuardDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public final void onEnabled(Context context, Intent intent) {
        DiagnosticLog.log("admin", "设备管理器已激活（onEnabled）");
        super.onEnabled(context, intent);
    }

    @Override
    public final void onDisabled(Context context, Intent intent) {
        DiagnosticLog.log("admin", "设备管理器已停用（onDisabled）——此时 App 可被卸载！");
        super.onDisabled(context, intent);
    }

    @Override
    public final CharSequence onDisableRequested(Context context, Intent intent) {
        DiagnosticLog.log("admin", "设备管理器停用请求被拦截（onDisableRequested）");
        if (!StudyGuard.controlEnabled) {
            DiagnosticLog.log("lock", "管控未开启，停用请求不锁屏（家长正常操作）");
        } else {
            try {
                // "device_policy" is the DevicePolicyManager service name. lockNow throws a
                // SecurityException unless this admin holds the force-lock policy, and the catch
                // below logs that failure instead of letting it escape.
                Object systemService = context.getSystemService("device_policy");
                ((DevicePolicyManager) systemService).lockNow();
                DiagnosticLog.log("lock", "设备管理器停用请求时 lockNow 已触发：锁屏兑底");
            } catch (Exception e) {
                DiagnosticLog.log("lock", "停用请求 lockNow 失败：" + e.getClass().getSimpleName() + ' ' + e.getMessage());
            }
        }
        return "停用「答题锁防卸载」后，孩子就能卸载答题锁了。\n如需管理手机设置，请从答题锁APP输入家长密码进入。";
    }
}
