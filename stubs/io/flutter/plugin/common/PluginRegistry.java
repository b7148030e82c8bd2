// Stand-in for Flutter's old plugin registry.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
  /**
   * Keeps only two of the real Registrar's many methods.
   */
  interface Registrar {
    BinaryMessenger messenger();

    Activity activity();
  }
}
