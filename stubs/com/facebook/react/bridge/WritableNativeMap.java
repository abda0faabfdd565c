// Stand-in for React Native's JNI-backed WritableNativeMap (see NativeMap): what Arguments.createMap()
// returns; puts go to the JavaOnlyMap of ReadableNativeMap.
package com.facebook.react.bridge;

/**
 * putMap, putArray and merge here take any ReadableMap or ReadableArray. React Native's class
 * rejects values that are not native ones.
 */
public class WritableNativeMap extends ReadableNativeMap implements WritableMap {
  @Override public void putBoolean(String key, boolean value) { mEntries.putBoolean(key, value); }
  @Override public void putDouble(String key, double value) { mEntries.putDouble(key, value); }
  @Override public void putInt(String key, int value) { mEntries.putInt(key, value); }
  @Override public void putNull(String key) { mEntries.putNull(key); }
  @Override public void putString(String key, String value) { mEntries.putString(key, value); }
  @Override public void putMap(String key, ReadableMap value) { mEntries.putMap(key, value); }
  @Override public void putArray(String key, ReadableArray value) { mEntries.putArray(key, value); }
  @Override public void merge(ReadableMap source) { mEntries.merge(source instanceof ReadableNativeMap ? ((ReadableNativeMap) source).mEntries : source); }
  @Override public WritableMap copy() {
    WritableNativeMap copy = new WritableNativeMap();
    copy.merge(this);
    return copy;
  }
}
