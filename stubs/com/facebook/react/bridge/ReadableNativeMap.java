// Stand-in for React Native's JNI-backed ReadableNativeMap (see NativeMap): entries live in a
// JavaOnlyMap instead of native memory.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReadableNativeMap extends NativeMap implements ReadableMap {
  protected final JavaOnlyMap mEntries = new JavaOnlyMap();

  @Override public boolean hasKey(String name) { return mEntries.hasKey(name); }
  @Override public boolean isNull(String name) { return mEntries.isNull(name); }
  @Override public boolean getBoolean(String name) { return mEntries.getBoolean(name); }
  @Override public double getDouble(String name) { return mEntries.getDouble(name); }
  @Override public int getInt(String name) { return mEntries.getInt(name); }
  @Override public String getString(String name) { return mEntries.getString(name); }
  @Override public ReadableArray getArray(String name) { return mEntries.getArray(name); }
  @Override public ReadableMap getMap(String name) { return mEntries.getMap(name); }
  @Override public Dynamic getDynamic(String name) { return mEntries.getDynamic(name); }
  @Override public ReadableType getType(String name) { return mEntries.getType(name); }
  @Override public Iterator<Map.Entry<String, Object>> getEntryIterator() { return mEntries.getEntryIterator(); }
  @Override public ReadableMapKeySetIterator keySetIterator() { return mEntries.keySetIterator(); }
  // Nested maps and arrays come out as HashMap and ArrayList, as from the real native map.
  @Override public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = mEntries.toHashMap();
    map.replaceAll((key, value) -> value instanceof ReadableMap ? ((ReadableMap) value).toHashMap()
        : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value);
    return map;
  }
  @Override public int hashCode() { return mEntries.hashCode(); }
  @Override public boolean equals(Object other) {
    return other instanceof ReadableNativeMap && mEntries.equals(((ReadableNativeMap) other).mEntries);
  }
  /**
   * The real NativeMap builds its toString text in native code; this stub returns the
   * JavaOnlyMap's own text instead, so the printed form may differ from a device.
   */
  @Override public String toString() { return mEntries.toString(); }
}
