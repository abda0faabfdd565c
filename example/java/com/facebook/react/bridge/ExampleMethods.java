// Part of the example host: calls a @ReactMethod the way React Native's bridge does, through React
// Native's own JavaModuleWrapper and JavaMethodWrapper (package-private, hence this package), so the
// arguments are converted and a trailing Promise is made as in an app.
package com.facebook.react.bridge;

public final class ExampleMethods {
  private ExampleMethods() {}

  /**
   * Invokes METHOD of MODULE with the JS arguments ARGS; a trailing Promise gets the callback ids
   * resolveId and resolveId + 1. A synchronous method's result goes to RESULT[0], as React Native
   * hands it to JS. Returns false when the module has no such @ReactMethod.
   */
  public static boolean invoke(Object[] result, JSInstance instance, NativeModule module, String method, WritableNativeArray args, int resolveId) {
    JavaModuleWrapper wrapper = new JavaModuleWrapper(instance, new ModuleHolder(module));
    java.util.List<JavaModuleWrapper.MethodDescriptor> descriptors = wrapper.getMethodDescriptors();
    for (int id = 0; id < descriptors.size(); id++) {
      if (!descriptors.get(id).name.equals(method)) continue;
      if (descriptors.get(id).method != null) {   // a synchronous method: JS gets its return value
        java.lang.reflect.Method sync = descriptors.get(id).method;
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) values[i] = args.toArrayList().get(i);
        try {
          result[0] = sync.invoke(module, values);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
        return true;
      }
      for (java.lang.reflect.Method candidate : module.getClass().getMethods()) {
        Class<?>[] types = candidate.getParameterTypes();
        if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)
            && types.length > 0 && types[types.length - 1] == Promise.class) {
          args.pushInt(resolveId);
          args.pushInt(resolveId + 1);
        }
      }
      wrapper.invoke(id, args);
      return true;
    }
    return false;
  }
}
