// Stand-in for React Native's JNI-backed NativeMap: the real one loads the reactnativejni library,
// which cannot load on this JVM. Java only; the maps below keep their entries in a JavaOnlyMap.
package com.facebook.react.bridge;

public abstract class NativeMap {
}
