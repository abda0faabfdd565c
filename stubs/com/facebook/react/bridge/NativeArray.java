// Stand-in for React Native's JNI-backed NativeArray: the real one loads the reactnativejni
// library, which cannot load on this JVM. Java only; the arrays below keep their items in a
// JavaOnlyArray.
package com.facebook.react.bridge;

public abstract class NativeArray implements NativeArrayInterface {
}
