// Stand-in for the push SDK's alias callback.
package com.umeng.message;

public class UTrack {
  public interface ICallBack {
    void onMessage(boolean isSuccess, String message);
  }
}
