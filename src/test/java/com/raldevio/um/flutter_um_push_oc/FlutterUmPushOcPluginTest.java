/*
 * Drives FlutterUmPushOcPlugin through the stub messenger the way Dart would, checking the text
 * replies on the push and base channels and the state left in the stub PushAgent. Each test starts
 * from a fresh attach, with the agent's click handler and the cached offline payload cleared
 * first, because both are static and would otherwise carry over between tests. Clicks are played
 * through whatever handler the plugin installs, and what reaches Dart is read back from
 * sentToDart. The SystemHelper checks run against Robolectric's ActivityManager shadow, whose
 * process and task lists each test sets, extended to record moveTaskToFront.
 */
package com.raldevio.um.flutter_um_push_oc;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlutterUmPushOcPluginTest.ShadowMovingActivityManager.class)
public class FlutterUmPushOcPluginTest {
  private static final String PUSH = "com.raldevio/flutter_um_push";
  private static final String BASE = "com.raldevio/flutter_um_base";
  /**
   * This is the record that invokeMethod leaves in sentToDart for a click whose extra is
   * page=home: the channel, the method, then the extra as JSON.
   */
  private static final String CLICK = PUSH + " receivePushMsg {\"page\":\"home\"}";

  // Records moveTaskToFront, which Robolectric doesn't.
  @Implements(ActivityManager.class)
  public static class ShadowMovingActivityManager extends ShadowActivityManager {
    /**
     * Holds task ids in call order. The flags argument is dropped.
     */
    final List<Integer> movedToFront = new ArrayList<>();

    @Implementation
    protected void moveTaskToFront(int taskId, int flags) {
      movedToFront.add(taskId);
    }
  }

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The stub hands out one shared agent, so its handler, tags and aliases outlive each test
   * instance, while messenger and plugin are new for every test.
   */
  private final PushAgent agent = PushAgent.getInstance(context);
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final FlutterUmPushOcPlugin plugin = new FlutterUmPushOcPlugin();
  private final FlutterPluginBinding binding = new FlutterPluginBinding(context, messenger);
  private final ShadowMovingActivityManager activityManager = Shadow.extract(context.getSystemService(Context.ACTIVITY_SERVICE));
  /**
   * run() uses this name to mark a process as this app's own, which SystemHelper has to match.
   */
  private final String processName = context.getApplicationInfo().processName;

  @Before
  public void attach() {
    // This is cleared before attaching, so the tests see only the handler that onAttachedToEngine
    // installs and not one left behind by an earlier test.
    agent.setNotificationClickHandler(null);
    // This is a static cache shared by all tests. Resetting it keeps a payload from one test out
    // of another test's ready or click checks.
    MPushActivity.offLineBody = null;
    plugin.onAttachedToEngine(binding);
  }

  /**
   * This always targets the push channel. Base-channel calls go to messenger.send directly.
   */
  private String call(String method, Map<String, ?> arguments) {
    return messenger.send(PUSH, method, arguments);
  }

  /**
   * Plays the SDK handing a click to the installed handler. It throws NullPointerException if no
   * handler is set.
   */
  private void click() {
    UMessage message = new UMessage();
    message.extra = Map.of("page", "home");
    agent.getNotificationClickHandler().dealWithCustomAction(context, message);
  }

  @Test
  public void attachAnswersBothChannelsAndDetachClearsAndCachesClicks() {
    assertEquals("success null", messenger.send(BASE, "initUMKey", null));
    assertEquals("notImplemented", call("getTags", null));
    assertEquals("notImplemented", messenger.send(BASE, "unknown", null));
    assertNotNull(agent.getNotificationClickHandler());
    // After detach, both channels have lost their handlers, but the click handler stays installed
    // and caches the payload instead of sending it.
    plugin.onDetachedFromEngine(binding);
    assertEquals("no handler", call("unknown", null));
    assertEquals("no handler", messenger.send(BASE, "unknown", null));
    click();
    assertEquals(List.of(), messenger.sentToDart);
    assertEquals("{\"page\":\"home\"}", MPushActivity.offLineBody);
  }

  @Test
  public void registerWithAnswersBothChannelsAndSendsClicksToDart() {
    // On the old embedding path, registerWith takes its messenger from the Registrar instead of
    // from a binding.
    BinaryMessenger oldMessenger = new BinaryMessenger();
    FlutterUmPushOcPlugin.registerWith(new Registrar() {
      public BinaryMessenger messenger() {
        return oldMessenger;
      }

      public Activity activity() {
        // Robolectric builds the Activity without running its lifecycle.
        return Robolectric.buildActivity(Activity.class).get();
      }
    });
    assertEquals("notImplemented", oldMessenger.send(PUSH, "unknown", null));
    assertEquals("notImplemented", oldMessenger.send(BASE, "unknown", null));
    click();
    assertEquals(List.of(CLICK), oldMessenger.sentToDart);
  }

  @Test
  public void setResourcePackageReachesTheAgent() {
    assertEquals("success null", call("setResourcePackage", Map.of("package", "com.example.res")));
    assertEquals("com.example.res", agent.getResourcePackageName());
  }

  @Test
  public void getDeviceTokenRegistersAndAnswersTheToken() {
    // The stub's token is a random UUID made once per process, so only its shape is checked:
    // success, then non-blank text.
    assertTrue(call("getDeviceToken", null).matches("success \\S+"));
  }

  @Test
  public void tagsReachAndLeaveTheDeviceAndMissingOrEmptyListsAreRefused() {
    assertEquals("success true", call("addTags", Map.of("tags", new ArrayList<>(List.of("t1", "t2")))));
    assertEquals("success true", call("deleteTags", Map.of("tags", new ArrayList<>(List.of("t1")))));
    assertEquals(Set.of("t2"), agent.getTagManager().getTags());
    for (String method : List.of("addTags", "deleteTags")) {
      // A missing key and an empty list both get the same error, with null as its detail, and the
      // assertion that follows shows the tag set is left unchanged.
      assertEquals("error umPush 请填写tag null", call(method, Map.of()));
      assertEquals("error umPush 请填写tag null", call(method, Map.of("tags", new ArrayList<>())));
    }
    assertEquals(Set.of("t2"), agent.getTagManager().getTags());
  }

  @Test
  public void aliasesReachAndLeaveTheAgentAndAnswerTheOutcome() {
    assertEquals("success true", call("addAlias", Map.of("uuid", "a1", "type", "t")));
    assertEquals(Set.of("a1"), agent.getAliases().get("t"));
    // setAlias clears every alias of the type first, so a1 is gone.
    assertEquals("success true", call("setAlias", Map.of("uuid", "a2", "type", "t")));
    assertEquals(Set.of("a2"), agent.getAliases().get("t"));
    assertEquals("success true", call("deleteAlias", Map.of("uuid", "a2", "type", "t")));
    // Deleting leaves an empty set under the type; the key itself stays.
    assertEquals(Set.of(), agent.getAliases().get("t"));
    for (String method : List.of("addAlias", "setAlias", "deleteAlias")) {
      // With no uuid, the stub rejects the change, and its rejection text comes back as the error
      // message under code umPush.
      assertEquals("error umPush alias and type must not be empty null", call(method, Map.of("type", "t")));
    }
  }

  @Test
  public void clickSendsTheExtraToDartAsJsonAndDropsTheCache() {
    // A live click discards a stale cached payload instead of sending it.
    MPushActivity.offLineBody = "{\"page\":\"old\"}";
    click();
    assertEquals(List.of(CLICK), messenger.sentToDart);
    assertNull(MPushActivity.offLineBody);
  }

  @Test
  public void readySendsTheCachedPayloadOnceAndSkipsAnEmptyCache() {
    MPushActivity.offLineBody = "{\"page\":\"home\"}";
    // The first ready sends the cached payload. The second finds the cache used up and only
    // answers success.
    call("ready", null);
    assertEquals("success null", call("ready", null));
    MPushActivity.offLineBody = "";
    // An empty cache sends nothing, so sentToDart still holds the single entry from the first
    // ready.
    call("ready", null);
    assertEquals(List.of(CLICK), messenger.sentToDart);
  }

  private void run(String processName, int importance) {
    // Replaces the shadow's running processes with this single one.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(processName, 1, null);
    process.importance = importance;
    activityManager.setProcesses(List.of(process));
  }

  @Test
  public void runningForegroundNeedsThisAppsProcessInTheForeground() {
    run(processName, IMPORTANCE_FOREGROUND);
    assertTrue(SystemHelper.isRunningForeground(context));
    run(processName, IMPORTANCE_CACHED);
    assertFalse(SystemHelper.isRunningForeground(context));
    run("other.process", IMPORTANCE_FOREGROUND);
    // Foreground needs both the matching process name and IMPORTANCE_FOREGROUND; a match on only
    // one of them fails.
    assertFalse(SystemHelper.isRunningForeground(context));
  }

  @Test
  public void setTopAppMovesThisAppsTaskOnlyWhenNotInTheForeground() {
    List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
    for (String packageName : List.of("other.app", context.getPackageName())) {
      ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
      // other.app gets id 1 and this app gets id 2, so a recorded 2 shows that the task chosen is
      // the one whose top activity is in this package.
      task.id = tasks.size() + 1;
      task.topActivity = new ComponentName(packageName, "Main");
      tasks.add(task);
    }
    activityManager.setTasks(tasks);
    run(processName, IMPORTANCE_FOREGROUND);
    SystemHelper.setTopApp(context);
    // When the app is in the foreground, no task is moved.
    assertEquals(List.of(), activityManager.movedToFront);
    run(processName, IMPORTANCE_CACHED);
    SystemHelper.setTopApp(context);
    assertEquals(List.of(2), activityManager.movedToFront);
  }

  @Test
  public void appIsExistFindsInstalledPackagesOnly() {
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.installed";
    // Registers the package with the package manager's Robolectric shadow.
    shadowOf(context.getPackageManager()).installPackage(installed);
    assertTrue(SystemHelper.appIsExist(context, "com.example.installed"));
    assertFalse(SystemHelper.appIsExist(context, "com.example.missing"));
    // A blank name finds nothing and does not throw.
    assertFalse(SystemHelper.appIsExist(context, " "));
  }
}
