/*
 * Holds process-wide SDK settings (app id, mediation adapter, sandbox flag and device info) behind
 * a static instance that each construction replaces. Controllers create one and then call the
 * setters. getInstance and the setters throw IllegalStateException until a constructor has
 * completed on a supported API level.
 */
package com.ads.core;

import android.content.Context;
import android.os.Build;

import com.ads.core.logging.Logger;
import com.ads.core.logging.Logger.Level;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AdSdk {

    /**
     * A single thread, so load tasks handed to this executor run one after another.
     */
    public static final Executor executor = Executors.newSingleThreadExecutor();
	static AdSdk instance = null;
	final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	final int minVersion = Build.VERSION_CODES.GINGERBREAD_MR1;//API >= 10 minimum
	DeviceInfo storage = null;
	DynamicConfig config = null;
	String appId = null;
    String mediationAdapter = "";
	boolean sandbox = false;

	AdSdk(Context publicApplicationContext) {
		// Below the minimum API level, only an error is logged and the static instance is left as
		// it was.
		if (sdkVersion < minVersion) {
			Logger.log(Level.ERROR, "Android SDK version not supported");
		} else {
			instance = null;
			if (config == null)
				config = new DynamicConfig();

			// With a null context, no DeviceInfo is created and DynamicConfig is not initialized.
			if (publicApplicationContext != null) {
				initStorage(publicApplicationContext);
				DynamicConfig.init(publicApplicationContext);
			}
			// Published only after storage and config are set up.
			instance = this;
		}
	}

	void initStorage(Context publicApplicationContext) {
		if (storage == null)
			storage = new DeviceInfo(publicApplicationContext);
	}

	protected static void ensureInitialized() {
		if (instance == null) {
			throw new IllegalStateException("Acme component was not initialized");
		}
	}

	public void setAppId(String appId) {
		ensureInitialized();
		this.appId = appId;
	}

	public void setMediationAdapter(String mediationAdapter) {
		ensureInitialized();
		this.mediationAdapter = mediationAdapter;
	}

	public static AdSdk getInstance() {
		ensureInitialized();
		return instance;
	}

	public DeviceInfo getStorage() {
		return storage;
	}


	public static final String getSdkVersion() {
		return "3.4.2";
	}

	public static final String getApiVersion() {
		return "1.1.1";
	}

	public String getAppId() {
		return appId;
	}

	public String getMediationAdapter() {
		return mediationAdapter;
	}

	public boolean isSandbox() {
		return sandbox;
	}
}
