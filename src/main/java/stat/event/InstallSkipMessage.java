package stat.event;

import kotlin.jvm.functions.Function0;

/**
 * Log text for an install check where the saved name and code match the running app. It carries
 * the compared values and builds the string only when invoke() is called.
 */
public final class InstallSkipMessage implements Function0<String> {
	public final String currentVersion;
	public final int currentVersionCode;
	public final String localVersion;
	public final int localVersionCode;
	public final boolean alreadyInstalled;
	public final boolean isSameVersion;

	@Override
	public final String invoke() {
		return "No need reportInstall, current version: " + currentVersion + "(" + currentVersionCode + "), local version: " + localVersion + "(" + localVersionCode + "), alreadyInstalled: " + alreadyInstalled + ", isSameVersion: " + isSameVersion;
	}

	public InstallSkipMessage(String currentVersion, int currentVersionCode, String localVersion, int localVersionCode, boolean alreadyInstalled, boolean isSameVersion) {
		super();
		this.currentVersion = currentVersion;
		this.currentVersionCode = currentVersionCode;
		this.localVersion = localVersion;
		this.localVersionCode = localVersionCode;
		this.alreadyInstalled = alreadyInstalled;
		this.isSameVersion = isSameVersion;
	}
}
