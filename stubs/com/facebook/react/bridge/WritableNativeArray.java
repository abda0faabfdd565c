// Stand-in for React Native's JNI-backed WritableNativeArray (see NativeArray): what
// Arguments.createArray() returns; pushes go to the JavaOnlyArray of ReadableNativeArray.
package com.facebook.react.bridge;

public class WritableNativeArray extends ReadableNativeArray implements WritableArray {
  @Override public void pushNull() { mItems.pushNull(); }
  @Override public void pushBoolean(boolean value) { mItems.pushBoolean(value); }
  @Override public void pushDouble(double value) { mItems.pushDouble(value); }
  @Override public void pushInt(int value) { mItems.pushInt(value); }
  @Override public void pushString(String value) { mItems.pushString(value); }
  @Override public void pushArray(ReadableArray value) { mItems.pushArray(value); }
  @Override public void pushMap(ReadableMap value) { mItems.pushMap(value); }
}
