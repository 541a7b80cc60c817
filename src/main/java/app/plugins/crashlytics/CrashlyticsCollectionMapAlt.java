package app.plugins.crashlytics;

import b.d.c.c_2;

import java.util.HashMap;

/**
 * Same single entry as CrashlyticsCollectionMap, computed once and never refreshed.
 */
public class CrashlyticsCollectionMapAlt extends HashMap<String, Object> {
	public final CrashlyticsPlugin crashlytics;

	public CrashlyticsCollectionMapAlt(CrashlyticsPlugin crashlytics) {
		this.crashlytics = crashlytics;
		this.put("isCrashlyticsCollectionEnabled", CrashlyticsPlugin.isCollectionEnabled(this.crashlytics, c_2.k()));
	}
}
