// Stand-in for the push SDK's message.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
  public Map<String, String> extra;
}
