// Stand-in for the Firebase app (the Firebase services are not here): getInstance() gives the default app.
package com.google.firebase;

public final class FirebaseApp {
  private static final FirebaseApp DEFAULT = new FirebaseApp();

  public static FirebaseApp getInstance() {
    return DEFAULT;
  }
}
