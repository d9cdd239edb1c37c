package com.brisato.lib.controller;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks that the package offering the feedback service is installed before it is bound.
 */
public class ServiceVerifier {

	private Context mContext;
	private String mTargetPackage;

	public ServiceVerifier(Context context) {
		mContext = context;
	}

	public void setTargetPackage(String pkg) {
		mTargetPackage = pkg;
	}

	public boolean isVerified() {
		if (mContext == null || mTargetPackage == null) {
			return false;
		}
		try {
			mContext.getPackageManager().getPackageInfo(mTargetPackage, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			GlobalLog.w("Package not installed: " + mTargetPackage);
			return false;
		}
	}
}
