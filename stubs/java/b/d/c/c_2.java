// Stand-in for the Firebase app (the Firebase services are not here): k() gives the default app.
package b.d.c;

public final class c_2 {
  private static final c_2 DEFAULT = new c_2();

  public static c_2 k() {
    return DEFAULT;
  }
}
