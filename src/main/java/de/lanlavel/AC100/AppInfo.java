/*
 * Looks up package info for a fixed package name once, at construction, and returns its name,
 * version name and version code. If that lookup failed, it returns fallback text or zero instead.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
	PackageInfo packageInfo;
	public AppInfo(Context myAppContext) {
		PackageManager packMgr =  myAppContext.getPackageManager();
	    try {
			// A missing package leaves packageInfo null, which each getter checks before reading
			// it.
			packageInfo = packMgr.getPackageInfo("de.lanlavel.AC100", 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	public String getPackageName() {
		String name = "unknown PackageName";
		if (packageInfo != null) {
			name = packageInfo.packageName;
		}
		return name;
	}
	public String getVersionText() {
		String name = "unknown Version";
		if (packageInfo != null) {
			name = "Version: "+packageInfo.versionName;
		}
		return name;
	}
	public int versionCode() {
		int code = 0;
		if (packageInfo != null) {
			code = packageInfo.versionCode;
		}
		return code;
	}
}
