// Stand-in for React Native's JNI-backed ReadableNativeArray (see NativeArray): items live in a
// JavaOnlyArray instead of native memory.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class ReadableNativeArray extends NativeArray implements ReadableArray {
  protected final JavaOnlyArray mItems = new JavaOnlyArray();

  @Override public int size() { return mItems.size(); }
  @Override public boolean isNull(int index) { return mItems.isNull(index); }
  @Override public boolean getBoolean(int index) { return mItems.getBoolean(index); }
  @Override public double getDouble(int index) { return mItems.getDouble(index); }
  @Override public int getInt(int index) { return mItems.getInt(index); }
  @Override public String getString(int index) { return mItems.getString(index); }
  @Override public ReadableArray getArray(int index) { return mItems.getArray(index); }
  @Override public ReadableMap getMap(int index) { return mItems.getMap(index); }
  @Override public Dynamic getDynamic(int index) { return mItems.getDynamic(index); }
  @Override public ReadableType getType(int index) { return mItems.getType(index); }
  // Nested maps and arrays come out as HashMap and ArrayList, as from the real native array.
  @Override public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = mItems.toArrayList();
    list.replaceAll(value -> value instanceof ReadableMap ? ((ReadableMap) value).toHashMap()
        : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value);
    return list;
  }
  @Override public int hashCode() { return mItems.hashCode(); }
  @Override public boolean equals(Object other) {
    return other instanceof ReadableNativeArray && mItems.equals(((ReadableNativeArray) other).mItems);
  }
  /**
   * The real NativeArray builds its toString text in native code; this stub returns the
   * JavaOnlyArray's own text instead, so the printed form may differ from a device.
   */
  @Override public String toString() { return mItems.toString(); }
}
