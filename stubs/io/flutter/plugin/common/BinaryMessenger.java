// Stand-in for the Flutter engine: keeps each channel's handler by name, plays Dart's calls and
// records what the plugin sends to Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  public final List<String> sentToDart = new ArrayList<>();

  /**
   * A class that dispatches calls synchronously as text, whereas the real one is an interface that
   * sends encoded bytes and replies asynchronously.
   */
  public String send(String channel, String method, Map<String, ?> arguments) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      return "no handler";
    }
    final String[] reply = {"no answer"};
    handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
      public void success(Object result) {
        reply[0] = "success " + result;
      }

      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply[0] = "error " + errorCode + " " + errorMessage + " " + errorDetails;
      }

      public void notImplemented() {
        reply[0] = "notImplemented";
      }
    });
    return reply[0];
  }
}
