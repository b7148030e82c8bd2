// Stand-in for the push SDK's agent and its server, state kept for the process.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
  private static final PushAgent instance = new PushAgent();

  private final TagManager tagManager = new TagManager();
  private final Map<String, Set<String>> aliases = new HashMap<>();
  private String resourcePackageName;
  private String deviceToken;
  private UmengNotificationClickHandler notificationClickHandler;

  public static PushAgent getInstance(Context context) {
    return instance;
  }

  public void setResourcePackageName(String resourcePackageName) {
    this.resourcePackageName = resourcePackageName;
  }

  public String getResourcePackageName() {
    return resourcePackageName;
  }

  public TagManager getTagManager() {
    return tagManager;
  }

  /**
   * Makes a random token once per process and calls onSuccess right away, never onFailure; the SDK
   * gets the token from its server.
   */
  public void register(IUmengRegisterCallback callback) {
    if (deviceToken == null) {
      deviceToken = UUID.randomUUID().toString();
    }
    callback.onSuccess(deviceToken);
  }

  public void addAlias(String alias, String type, UTrack.ICallBack callback) {
    changeAlias(alias, type, callback, false, false);
  }

  public void setAlias(String alias, String type, UTrack.ICallBack callback) {
    changeAlias(alias, type, callback, true, false);
  }

  public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
    changeAlias(alias, type, callback, false, true);
  }

  /**
   * Succeeds locally and at once, whereas the SDK reports alias changes after its server answers.
   */
  private void changeAlias(String alias, String type, UTrack.ICallBack callback, boolean only, boolean delete) {
    if (alias == null || alias.isEmpty() || type == null || type.isEmpty()) {
      callback.onMessage(false, "alias and type must not be empty");
      return;
    }
    Set<String> ofType = aliases.computeIfAbsent(type, t -> new LinkedHashSet<>());
    if (only) {
      ofType.clear();
    }
    if (delete) {
      ofType.remove(alias);
    } else {
      ofType.add(alias);
    }
    callback.onMessage(true, type + ":" + alias);
  }

  public Map<String, Set<String>> getAliases() {
    return aliases;
  }

  public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    notificationClickHandler = handler;
  }

  public UmengNotificationClickHandler getNotificationClickHandler() {
    return notificationClickHandler;
  }
}
