// Stand-in for the push SDK's tag result.
package com.umeng.message.common.inter;

public interface ITagManager {
  class Result {
  }
}
