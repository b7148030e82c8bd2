// Stand-in for the push SDK's tag manager: the device's tag set.
package com.umeng.message.tag;

import com.umeng.message.common.inter.ITagManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagManager {
  private final Set<String> tags = new LinkedHashSet<>();

  public void addTags(TCallBack callback, String... tags) {
    this.tags.addAll(Arrays.asList(tags));
    // Always succeeds at once with an empty Result, whereas the SDK asks its server.
    callback.onMessage(true, new ITagManager.Result());
  }

  public void deleteTags(TCallBack callback, String... tags) {
    this.tags.removeAll(Arrays.asList(tags));
    callback.onMessage(true, new ITagManager.Result());
  }

  public Set<String> getTags() {
    return tags;
  }

  public interface TCallBack {
    void onMessage(boolean isSuccess, ITagManager.Result result);
  }
}
