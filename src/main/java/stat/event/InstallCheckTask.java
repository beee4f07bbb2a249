/*
 * Decides on each run whether to report an install or upgrade. It reads the version name and code
 * last saved in the stat_basic storage and compares them with the running app's. When a name and a
 * positive code are saved and both match, it only logs a skip. Otherwise it dispatches an
 * InstallEvent at MAX_PRIORITY, submits a PageReportTask, reports event 010101001 with a
 * new_install flag, and saves the current version so the next run matches.
 */
package stat.event;

import runtime.ParamChecks;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import app.device2.AppHelper;
import app.stat.custom.StatEngine;
import logging.LogPrinter;
import storage.StatStorage;
import stat.event2.InstallEvent;
import sg.bigo.sdk.stat.StatClient;

public final class InstallCheckTask implements Function0<Unit> {
	public final StatComponents holder;

	@Override
	public final Unit invoke() {
		StatComponents components = this.holder;
		StatStorage storage = components.basicStorage.getValue();
		storage.getClass();
		// Missing keys read as an empty name and code -1, which mark no saved install.
		String savedVersionName = storage.prefs.getString("PREF_KEY_VERSION_NAME", "");
		if (savedVersionName == null) {
			savedVersionName = "";
		}
		StatStorage storageForCode = components.basicStorage.getValue();
		storageForCode.getClass();
		int savedVersionNo = storageForCode.prefs.getInt("PREF_KEY_VERSION_NO", -1);
		Context context = components.context;
		ParamChecks.checkNotNullParameter("context", context);
		// Resolve the app version name once and keep it cached
		int length = AppHelper.cachedVersionName.length();
		boolean versionCached = false;
		if (length > 0) {
			versionCached = true;
		}
		// If the PackageManager lookup fails, the exception is logged and cachedVersionName stays empty,
		// which later blocks saving.
		if (!versionCached) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				String versionName = packageInfo.versionName;
				ParamChecks.checkNotNullExpressionValue("context.packageManager.g\u2026NFIGURATIONS).versionName", versionName);
				AppHelper.cachedVersionName = versionName;
			} catch (Exception e) {
				AppHelper.logException(e);
			}
		}
		String currentVersionName = AppHelper.cachedVersionName;
		// This code feeds both the comparison and the save; a negative value blocks saving.
		int currentVersionCode = AppHelper.getVersionCode(context);
		boolean nameSaved;
		if (savedVersionName.length() > 0) {
			nameSaved = true;
		} else {
			nameSaved = false;
		}
		boolean alreadyInstalled;
		if (nameSaved) {
			// A saved name with code 0 or below still counts as not installed.
			alreadyInstalled = savedVersionNo > 0;
		} else {
			alreadyInstalled = false;
		}
		boolean isSameVersion;
		// Both name and code must match; for example, saved code 5 with current code 6 under the
		// same name is an upgrade and gets reported.
		if (ParamChecks.areEqual(currentVersionName, savedVersionName)) {
			isSameVersion = currentVersionCode == savedVersionNo;
		} else {
			isSameVersion = false;
		}
		if (alreadyInstalled && isSameVersion) {
			// Nothing is reported or written in this branch.
			AppHelper.logWarning(new InstallSkipMessage(currentVersionName, currentVersionCode, savedVersionName, savedVersionNo, alreadyInstalled, isSameVersion));
		} else {
			components.config.getBaseUri().getClass();
			InstallEvent installEvent = new InstallEvent(alreadyInstalled);
			components.dispatcher.dispatchEvent(installEvent, StatClient.MAX_PRIORITY);

			// The current page and a DAU event are also sent after an install or upgrade report.
			PageReportTask pageReportTask = new PageReportTask(components);
			components.scheduler.submit(pageReportTask);

			// Gives "1" on a first install and "0" when alreadyInstalled is true.
			String newInstall = String.valueOf(alreadyInstalled ? 0 : 1);
			Map map = MapsKt.mapOf(new Pair<>("new_install", newInstall));
			StatEngine engine = components.engine;
			StatEngine.reportWithDefaults(
					engine,
					"010101001",
					CollectionsKt.listOf(map),
					0,
					false,
					null,
					60
			);

			boolean isVersionEmpty;
			if (currentVersionName.length() != 0 ? false : true) {
				isVersionEmpty = true;
			} else {
				isVersionEmpty = false;
			}
			// Only a non-empty name with a code of 0 or more is saved; otherwise the warning is
			// logged and the stored values stay, so the next run compares against them again.
			if (!isVersionEmpty && currentVersionCode >= 0) {
				kotlin.Lazy<StatStorage> basicStorage = components.basicStorage;
				StatStorage nameStorage = basicStorage.getValue();
				nameStorage.putString("PREF_KEY_VERSION_NAME", currentVersionName);
				StatStorage codeStorage = basicStorage.getValue();
				codeStorage.getClass();
				codeStorage.prefs.edit().putInt("PREF_KEY_VERSION_NO", currentVersionCode).apply();
			} else if (AppHelper.logLevel <= Log.WARN) {
				LogPrinter logPrinter = AppHelper.statLogger;
				String message = "Cannot set version(" + currentVersionName + "/" + currentVersionCode + ") to prefs";
				if (logPrinter != null) {
					logPrinter.warn(message);
				} else {
					Log.w("StatClient", message);
				}
			}
		}

		return Unit.INSTANCE;
	}

	public InstallCheckTask(StatComponents holder) {
		super();
		this.holder = holder;
	}
}
