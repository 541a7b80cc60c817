/*
 * Builds a map seeded with one entry, "isCrashlyticsCollectionEnabled", computed by
 * CrashlyticsPlugin for the default FirebaseApp.
 */
package app.plugins.crashlytics;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;

public class CrashlyticsCollectionMapAlt extends HashMap<String, Object> {
	public final CrashlyticsPlugin crashlytics;

	public CrashlyticsCollectionMapAlt(CrashlyticsPlugin crashlytics) {
		this.crashlytics = crashlytics;
		// FirebaseApp.getInstance() throws if the default app has not been initialised.
		this.put("isCrashlyticsCollectionEnabled", CrashlyticsPlugin.isCollectionEnabled(this.crashlytics, FirebaseApp.getInstance()));
	}
}
