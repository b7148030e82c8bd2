/*
 * Bridges a push SDK to Dart over two method channels that share one handler, so calls on either
 * channel name go through the same onMethodCall. That method dispatches by method name to
 * PushAgent operations: resource package, registration, tags and aliases. Each operation answers
 * the Flutter Result from the SDK's asynchronous callback rather than from the call itself. A
 * notification-click handler turns the message's extra map into a JSON string. It sends that
 * string as "receivePushMsg", or parks it in MPushActivity.offLineBody while pushChannel is null,
 * and the "ready" call flushes it. onAttachedToEngine or registerWith must run first, since both
 * set mContext, which every PushAgent lookup uses.
 */
package com.raldevio.um.flutter_um_push_oc;

import android.content.Context;
import android.util.Log;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class FlutterUmPushOcPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Serves both as the log tag and as the error code in the Flutter errors sent back for tags and
   * aliases.
   */
  private final String TAG = "umPush";
  
  /**
   * pushChannel is the only channel used to send to Dart; the click handler checks it for null to
   * decide between sending and buffering.
   */
  MethodChannel pushChannel;
  MethodChannel baseChannel;

  /**
   * Application context passed to every PushAgent.getInstance call, so it must be set before any
   * handler or click callback runs.
   */
  private Context mContext;

  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    mContext = flutterPluginBinding.getApplicationContext();

    pushChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.raldevio/flutter_um_push");
    baseChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.raldevio/flutter_um_base");

    pushChannel.setMethodCallHandler(this);
    baseChannel.setMethodCallHandler(this);

    // Installed after pushChannel is assigned, so a click that arrives after attach can go
    // straight to Dart instead of being buffered.
    setClickNotification();
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Once pushChannel is null, later notification clicks are stored in MPushActivity.offLineBody
    // instead of being sent.
    pushChannel.setMethodCallHandler(null);
    baseChannel.setMethodCallHandler(null);
    pushChannel = null;
  }


  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
    final MethodChannel baseChannel = new MethodChannel(registrar.messenger(), "com.raldevio/flutter_um_base");
    final MethodChannel pushChannel = new MethodChannel(registrar.messenger(), "com.raldevio/flutter_um_push");

    final FlutterUmPushOcPlugin _plugin = new FlutterUmPushOcPlugin();
    _plugin.mContext = registrar.activity().getApplicationContext();
    // The click handler reads this field, so it is set before setClickNotification is called.
    _plugin.pushChannel = pushChannel;
    
    _plugin.setClickNotification();

    pushChannel.setMethodCallHandler(_plugin);
    baseChannel.setMethodCallHandler(_plugin);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (call.method.equals("initUMKey")) {
      call.argument("appKey");
      call.argument("channel");
      call.argument("msgKey");
      result.success(null);
    } else if (call.method.equals("setResourcePackage")){
      String res = call.argument("package");
      // The "package" argument goes to the SDK as given, with no check for null or empty.
      PushAgent.getInstance(mContext).setResourcePackageName(res);
      result.success(null);
    } else if(call.method.equals("getDeviceToken")){
      getDeviceToken(call,result);
    } else if (call.method.equals("addTags") ) {
      addTags(call,result);
    } else if (call.method.equals("deleteTags")) {
      deleteTags(call,result);
    } else if (call.method.equals("getTags")){
      result.notImplemented();
    } else if (call.method.equals("addWeightedTags")) {
      result.notImplemented();
    } else if (call.method.equals("deleteWeightedTags")) {
      result.notImplemented();
    } else if (call.method.equals("getWeightedTags")) {
      result.notImplemented();
    } else if (call.method.equals("addAlias")) {
      addAlias(call,result);
    } else if (call.method.equals("setAlias")) {
      setAlias(call,result);
    } else if (call.method.equals("deleteAlias")) {
      deleteAlias(call,result);
    } else if(call.method.equals("ready") ){
      if(MPushActivity.offLineBody != null && MPushActivity.offLineBody.length() >0 ) {
        pushChannel.invokeMethod("receivePushMsg", MPushActivity.offLineBody);
        MPushActivity.offLineBody = null;
      }
      result.success(null);
    } else {
      result.notImplemented();
    }
  }


  /**
   * 添加标签
   */
  private void addTags(MethodCall call, final Result result) {
    // The tags come in as a list; a null or empty list is rejected with error code TAG before the
    // SDK is called.
    ArrayList<String> tagArr = call.argument("tags");

    if (tagArr==null || tagArr.size() == 0) {
      result.error(TAG,"请填写tag",null);
      return;
    }

    // The answer comes from the SDK callback with its success flag, so a failed add reaches Dart
    // as success(false), not as an error.
    PushAgent.getInstance(mContext).getTagManager().addTags(new TagManager.TCallBack() {
      @Override
      public void onMessage(boolean isSuccess, ITagManager.Result tagResult) {
        result.success(isSuccess);
      }
    },tagArr.toArray(new String[tagArr.size()]));
  }


  /**
   * Same contract as addTags: a null or empty list is an error; otherwise the SDK's boolean is
   * returned as success.
   */
  private void deleteTags(MethodCall call,final Result result) {
    ArrayList<String> tagArr = call.argument("tags");
    if (tagArr==null || tagArr.size() == 0) {
      result.error(TAG,"请填写tag",null);
      return;
    }
    PushAgent.getInstance(mContext).getTagManager().deleteTags(new TagManager.TCallBack() {
      @Override
      public void onMessage(boolean isSuccess, ITagManager.Result tagResult) {
        result.success(isSuccess);
      }
    },tagArr.toArray(new String[tagArr.size()]));
  }

  /**
   * uuid and type are passed through unchecked; success answers true, and failure answers an error
   * whose message is the SDK's message string.
   */
  private void addAlias(MethodCall call, final Result result) {
    String aliasId = call.argument("uuid");
    String aliasType = call.argument("type");

    PushAgent.getInstance(mContext).addAlias(aliasId,aliasType, new UTrack.ICallBack() {
      @Override
      public void onMessage(boolean isSuccess, String message) {
        if (isSuccess) {
          result.success(true);
        } else {
          result.error(TAG, message, null);
        }
      }
    });
  }

  private void setAlias(MethodCall call, final Result result) {
    String aliasId = call.argument("uuid");
    String aliasType = call.argument("type");
    // The outcome is logged and answered. On failure the callback's message string is the error.
    PushAgent.getInstance(mContext).setAlias(aliasId, aliasType, new UTrack.ICallBack() {
      @Override
      public void onMessage(boolean isSuccess, String message) {

        if (isSuccess) {
          Log.e(TAG,"true");
          result.success(true);
        } else {
          Log.e(TAG,message);
          result.error(TAG, message, null);
        }
      }
    });
  }

  /**
   * Same reply contract as addAlias: true on success, otherwise an error carrying the callback's
   * message.
   */
  private void deleteAlias(MethodCall call, final Result result) {
    String aliasId = call.argument("uuid");
    String aliasType = call.argument("type");

    PushAgent.getInstance(mContext).deleteAlias(aliasId,aliasType, new UTrack.ICallBack() {
      @Override
      public void onMessage(boolean isSuccess, String message) {
        if (isSuccess) {
          result.success(true);
        } else {
          result.error(TAG, message, null);
        }
      }
    });
  }

  private void getDeviceToken(MethodCall call,final Result result) {
    // The device token is logged and answered on success. On failure both strings from the
    // callback are logged and answered as the error.
    PushAgent mPushAgent = PushAgent.getInstance(mContext);
    //注册推送服务
    mPushAgent.register(new IUmengRegisterCallback() {

      @Override
      public void onSuccess(String deviceToken) {
        //注册成功会返回device token
        Log.e(TAG,"注册成功:-------->" + deviceToken);
        result.success(deviceToken);
      }

      @Override
      public void onFailure(String s, String s1) {

        Log.e(TAG,"注册失败：-------->  " + "s:" + s + ",s1:" + s1);
        // The callback's first string becomes the Flutter error code and the second its message.
        result.error(s, s1, null);
      }
    });
  }

  /**
   * Handles custom-action notification clicks: brings the app forward if it is in the background,
   * then forwards the message's extra map to Dart.
   */
  private void setClickNotification(){
    PushAgent.getInstance(mContext).setNotificationClickHandler(new UmengNotificationClickHandler() {
      @Override
      public void dealWithCustomAction(Context context, UMessage uMessage) {
        Log.e("TAG","自定义事件 点击事件");

        // Checked here and again inside setTopApp; the task is only moved when the app process is
        // not in the foreground.
        if(!SystemHelper.isRunningForeground(mContext.getApplicationContext())){
          SystemHelper.setTopApp(mContext.getApplicationContext());
        }

        Map<String, String> params = uMessage.extra;

        // Serializes the string map as a JSON object; for example extra {"id":"7"} becomes the
        // text {"id":"7"}.
        String paramsStr = new JSONObject(params).toString();

        // 通道未就绪时先缓存，等待 "ready" 调用时再发送
        if(pushChannel == null){
          MPushActivity.offLineBody = paramsStr;
        }else {
          pushChannel.invokeMethod("receivePushMsg", paramsStr);
          // Cleared after a direct send, so a later "ready" cannot deliver an older buffered body.
          MPushActivity.offLineBody = null;
        }
      }
    });
  }
}
