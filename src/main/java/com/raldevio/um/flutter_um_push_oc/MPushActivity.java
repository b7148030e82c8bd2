/*
 * Holds a process-wide static cache for one notification click payload.
 */
package com.raldevio.um.flutter_um_push_oc;

public class MPushActivity {
  /** The click payload cached while no push channel exists; sent when Dart calls "ready". */
  public static String offLineBody;
}
