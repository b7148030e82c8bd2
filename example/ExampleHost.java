// Plays the Flutter engine and Dart for the plugin, with Robolectric as the Android host.
import android.content.Context;

import com.raldevio.um.flutter_um_push_oc.FlutterUmPushOcPlugin;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs under Robolectric, so the plugin gets an Application context without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  /**
   * The plugin answers push methods on this channel; initUMKey goes to the separate base channel.
   */
  static final String PUSH = "com.raldevio/flutter_um_push";
  /**
   * The binding shares this messenger, so the plugin's channels land in its handler map and its
   * calls to Dart land in sentToDart.
   */
  final BinaryMessenger messenger = new BinaryMessenger();

  void call(String channel, String method, Map<String, ?> arguments) {
    // Prints the stub's reply text, such as "success true", "notImplemented", or "no handler" when
    // nothing is registered on the channel.
    System.out.println(channel + " " + method + " " + arguments + " -> " + messenger.send(channel, method, arguments));
  }

  @Test
  public void run() {
    // Sends Android log output to the console alongside the printed replies.
    ShadowLog.stream = System.out;
    Context context = RuntimeEnvironment.getApplication();
    FlutterUmPushOcPlugin plugin = new FlutterUmPushOcPlugin();
    FlutterPluginBinding binding = new FlutterPluginBinding(context, messenger);
    // Attaching has to come first; until then every send answers "no handler".
    plugin.onAttachedToEngine(binding);

    call("com.raldevio/flutter_um_base", "initUMKey", Map.of("appKey", "app-1"));
    call(PUSH, "setResourcePackage", Map.of("package", "com.example.app"));
    call(PUSH, "getDeviceToken", null);
    call(PUSH, "addTags", Map.of("tags", new ArrayList<>(List.of("news", "sports"))));
    call(PUSH, "deleteTags", Map.of("tags", new ArrayList<>(List.of("news"))));
    call(PUSH, "addAlias", Map.of("uuid", "user-42", "type", "account"));
    call(PUSH, "setAlias", Map.of("uuid", "user-7", "type", "device"));
    call(PUSH, "deleteAlias", Map.of("uuid", "user-42", "type", "account"));

    // getInstance returns the stub's one process-wide agent, so this reads the same tags and
    // aliases the calls above changed.
    PushAgent agent = PushAgent.getInstance(context);
    UMessage message = new UMessage();
    message.extra = Map.of("page", "detail");
    // Plays a click through the handler installed on attach. The tests expect its extra to reach
    // Dart as JSON on receivePushMsg.
    agent.getNotificationClickHandler().dealWithCustomAction(context, message);
    System.out.println("tags: " + agent.getTagManager().getTags() + ", aliases: " + agent.getAliases());

    plugin.onDetachedFromEngine(binding);
    // After detach, the tests expect this click to be cached in MPushActivity.offLineBody instead
    // of being sent.
    agent.getNotificationClickHandler().dealWithCustomAction(context, message);
    plugin.onAttachedToEngine(binding);
    // After re-attaching, the tests expect ready to deliver the cached click exactly once.
    call(PUSH, "ready", null);
    System.out.println("to Dart: " + messenger.sentToDart);
  }
}
