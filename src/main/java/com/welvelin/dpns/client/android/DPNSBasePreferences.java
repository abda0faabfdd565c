package com.welvelin.dpns.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * Base class for accessing SharedPreferences.
 */
abstract class DPNSBasePreferences {

  /**
   * Shared preferences instance.
   */
  private final SharedPreferences sharedPreferences;

  /**
   * Shared preferences editor instance. Never reference directly, but use
   * {@link DPNSBasePreferences#getEditor()}
   * instead.
   */
  private SharedPreferences.Editor editor;

  /**
   * Creates a new instance of shared preferences.
   *
   * @param context Application context.
   * @param name SharedPreferences file name.
   */
  DPNSBasePreferences(Context context, String name) {
    // MODE_PRIVATE makes the file accessible only to this application.
    sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Gets the SharedPreferences Editor instance for the preferences. Returns the same instance that
   * has been returned once until it is apply()d again.
   *
   * @return The SharedPreferences Editor instance for the preferences.
   */
  private synchronized SharedPreferences.Editor getEditor() {
    // All puts share one editor until apply(), so a batch of changes is written together. Reads go
    // to sharedPreferences directly and do not see values put since the last apply().
    if (editor == null) {
      editor = sharedPreferences.edit();
    }
    return editor;
  }

  /**
   * Persists currently set values into the permanent shared generic preferences storage.
   */
  synchronized void apply() {
    // Without a pending editor there is nothing to write. Clearing it makes the next put start a
    // fresh batch. The write itself happens asynchronously.
    if (editor != null) {
      editor.apply();
      editor = null;
    }
  }

  boolean isSet(final String key) {
    // Like the getters, this only reflects values that have already been applied.
    return sharedPreferences.contains(key);
  }

  /**
   * Remove value for the key.
   *
   * @param key Key of the preference item.
   */
  void remove(final String key) {
    getEditor().remove(key);
  }

  /**
   * Put boolean value to shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param value Value to put into preferences.
   */
  void putBoolean(final String key, final boolean value) {
    getEditor().putBoolean(key, value);
  }

  /**
   * Get boolean value from shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param defaultValue Value to return if no value is set for the key.
   * @return Value to get from preferences, {@code defaultValue} in case nothing is set for the key.
   */
  boolean getBoolean(final String key, final boolean defaultValue) {
    return sharedPreferences.getBoolean(key, defaultValue);
  }

  /**
   * Put int value to shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param value Value to put into preferences.
   */
  void putInt(final String key, final int value) {
    getEditor().putInt(key, value);
  }

  /**
   * Get int value from shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param defaultValue Value to return if no value is set for the key.
   * @return Value to get from preferences, {@code defaultValue} in case nothing is set for the key.
   */
  int getInt(final String key, final int defaultValue) {
    return sharedPreferences.getInt(key, defaultValue);
  }

  /**
   * Put long value to shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param value Value to put into preferences.
   */
  void putLong(final String key, final long value) {
    getEditor().putLong(key, value);
  }

  /**
   * Get long value from shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param defaultValue Value to return if no value is set for the key.
   * @return Value to get from preferences, {@code defaultValue} in case nothing is set for the key.
   */
  long getLong(final String key, final long defaultValue) {
    return sharedPreferences.getLong(key, defaultValue);
  }

  /**
   * Put string value to shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param value Value to put into preferences.
   */
  void putString(final String key, final String value) {
    getEditor().putString(key, value);
  }

  /**
   * Get string value from shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param defaultValue Value to return if no value is set for the key.
   * @return Value to get from preferences, {@code defaultValue} in case nothing is set for the key.
   */
  String getString(final String key, final String defaultValue) {
    return sharedPreferences.getString(key, defaultValue);
  }

  /**
   * Put a set of strings to shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param values Value to put into preferences.
   */
  void putStringSet(final String key, final Set<String> values) {
    getEditor().putStringSet(key, values);
  }

  /**
   * Get set of string values from shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param defaultValues Value to return if no value is set for the key.
   * @return Value to get from preferences, {@code defaultValues} in case nothing is set for the
   * key.
   */
  Set<String> getStringSet(final String key, final Set<String> defaultValues) {
    final Set<String> returnValue = getStringSetInternal(key, defaultValues);
    if (returnValue == null) {
      return null;
    } else {
      // The returned set cannot be modified. A null default passes through as null.
      return Collections.unmodifiableSet(returnValue);
    }
  }

  /**
   * Get set of string values from shared preferences.
   *
   * If reading the value as a string set throws a {@link ClassCastException}, the value is read
   * as a serialized Set instead.
   *
   * @param key Unique key of the saved value.
   * @param defaultValues Value to return if no value is set for the key.
   * @return Value to get from preferences, {@code defaultValues} in case nothing is set for the
   * key.
   */
  private Set<String> getStringSetInternal(final String key, final Set<String> defaultValues) {
    try {
      // A ClassCastException means the key holds something other than a string set, such as a set
      // that putSerializable stored as a String.
      return sharedPreferences.getStringSet(key, defaultValues);
    } catch (ClassCastException ccEx) {
      // Fall back to a serialized Set.
      final Serializable storedSet = getSerializable(key, null);
      if (storedSet == null) {
        return defaultValues;
      } else if (storedSet instanceof Set<?>) {
        final Set<?> set = (Set<?>) storedSet;
        // A single non-String element makes the default come back instead of a partly typed set.
        // An empty set passes.
        for (Object item : set) {
          if (!(item instanceof String)) {
            if (DPNSLog.LOG_ENABLED) {
              Log.w("DPNS", String
                  .format("The Set stored for key %s contains items other than String: %s "
                      + "encountered.", key, item.getClass().getName()));
            }
            return defaultValues;
          }
        }
        @SuppressWarnings("unchecked") final Set<String> returnValue = (Set<String>) set;
        return returnValue;
      } else {
        if (DPNSLog.LOG_ENABLED) {
          Log.w("DPNS",
              String.format("The data stored for key %s is not a Set: %s encountered.", key,
                  storedSet.getClass().getName()));
        }
        return defaultValues;
      }
    }
  }

  /**
   * Put serializable object as String value to shared preferences. Object is Base64 encoded.
   *
   * @param key Unique key of the saved value.
   * @param value Value to put into preferences.
   * @throws IOException If the object cannot be serialized.
   */
  void putSerializable(final String key, final Serializable value) throws IOException {

    final ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

    try {

      final Base64OutputStream base64Output = new Base64OutputStream(byteOutput, Base64.DEFAULT);
      try {
        final ObjectOutputStream output = new ObjectOutputStream(base64Output);
        try {
          output.writeObject(value);
        } finally {
          // Closing the object stream first flushes its data into the Base64 stream. Closing that
          // stream then emits the final block with padding. Only after both closes is byteOutput
          // complete, so this order and the read below must stay.
          closeStream(output);
        }
      } finally {
        closeStream(base64Output);
      }

      // Store the object as Base64 encoded String.
      String encodedObject = new String(byteOutput.toByteArray());
      // Base64.DEFAULT output is ASCII with line breaks, which the decoder in getSerializable
      // accepts.
      putString(key, encodedObject);

    } finally {

      closeStream(byteOutput);
    }
  }

  /**
   * Get object from Base64 encoded String value from shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param defaultValue Value to return if no value is set for the key.
   * @return Value to get from preferences, {@code defaultValue} in case nothing is set for the key.
   */
  Serializable getSerializable(final String key, final Serializable defaultValue) {

    // A missing key returns the default without any decoding.
    final String encodedObject = getString(key, null);

    if (encodedObject == null) {

      return defaultValue;
    }

    Object serializableObject = defaultValue;

    final byte[] encodedBytes = encodedObject.getBytes();
    final ByteArrayInputStream byteInput = new ByteArrayInputStream(encodedBytes);
    ObjectInputStream input = null;
    Base64InputStream base64Input = null;

    try {

      base64Input = new Base64InputStream(byteInput, Base64.DEFAULT);
      input = DPNSBasePreferences.getMigrationStream(base64Input);
      // Read errors and unknown classes are logged and leave the default in place, so a corrupt
      // entry reads as unset.
      serializableObject = input.readObject();

    } catch (IOException e) {

      if (DPNSLog.LOG_ENABLED) {
        final String message = e.getMessage();
        Log.w("DPNS", "Failed to read serialized preferences item. " + message);
      }

    } catch (ClassNotFoundException e) {

      if (DPNSLog.LOG_ENABLED) {
        final String message = e.getMessage();
        Log.w("DPNS", "Failed to read serialized preferences item. " + message);
      }

    } finally {

      if (input != null) {
        closeStream(input);
      }
      if (base64Input != null) {
        closeStream(base64Input);
      }
      closeStream(byteInput);
    }

    // A stored null also fails this check and yields the default.
    if (serializableObject instanceof Serializable) {

      return (Serializable) serializableObject;

    } else {

      return defaultValue;
    }
  }

  /**
   * Store the Date value in shared preferences as long.
   *
   * @param key Unique key of the saved value.
   * @param value Value to put into preferences.
   */
  void putDate(final String key, final Date value) {
    // value must not be null.
    final long time = value.getTime();
    putLong(key, time);
  }

  /**
   * Store the current Date value in shared preferences as long.
   *
   * @param key Unique key of the saved value.
   */
  void putCurrentDate(final String key) {
    final Date currentDate = new Date();
    putDate(key, currentDate);
  }

  /**
   * Get the Date value from shared preferences.
   *
   * @param key Unique key of the saved value.
   * @param defaultValue Value to return if no value is set for the key.
   * @return Value to get from preferences, {@code defaultValue} in case nothing is set for the key.
   */
  Date getDate(final String key, final Date defaultValue) {
    // Long.MIN_VALUE marks an absent value, so a Date stored with exactly that time reads back as
    // the default.
    final long time = getLong(key, Long.MIN_VALUE);
    if (time == Long.MIN_VALUE) {
      return defaultValue;
    } else {
      return new Date(time);
    }
  }

  /**
   * Put class name or remove if {@code c} is {@code null}.
   *
   * @param key Unique key of the saved value.
   * @param c Class instance to store.
   */
  void putOrRemoveClass(final String key, final Class<?> c) {
    if (c != null) {
      final String className = c.getName();
      putString(key, className);
    } else {
      remove(key);
    }
  }

  /**
   * Closes a {@link Closeable} stream. This method is for safe closing of a stream.
   *
   * @param closeable A Closeable object.
   */
  void closeStream(final Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ioe) {
      if (DPNSLog.LOG_ENABLED) {
        Log.w("DPNS", "Failed to close stream when reading or writing preferences.", ioe);
      }
    }
  }

  /**
   * Saves the value to preferences. Expects and accepts either Boolean, Integer, Long, String, or
   * a Set<String>.
   *
   * @param key The key for the preference.
   * @param value The value of the preference.
   */
  @SuppressWarnings("unchecked")
  void put(String key, Object value) {
    // Types other than these five are ignored without a write. Set elements are not checked and
    // must be Strings.
    if (value instanceof String) {
      getEditor().putString(key, (String) value);
    } else if (value instanceof Long) {
      getEditor().putLong(key, (Long) value);
    } else if (value instanceof Integer) {
      getEditor().putInt(key, (Integer) value);
    } else if (value instanceof Boolean) {
      getEditor().putBoolean(key, (Boolean) value);
    } else if (value instanceof Set<?>) {
      getEditor().putStringSet(key, (Set<String>) value);
    }
  }

  /**
   * Data written under the legacy package and class names is read back as the current classes. The
   * renaming applies both when a class is resolved and when its descriptor is read. A renamed name
   * with no matching class here throws ClassNotFoundException, which getSerializable treats as
   * unreadable.
   */
  public static ObjectInputStream getMigrationStream(final InputStream in) throws IOException {
    // Maps class names of the legacy package to the current package while deserializing.
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
          throws ClassNotFoundException {
        // Only the first "SPNS" in the name is replaced.
        return Class.forName(desc.getName()
            .replaceFirst("^com.sanomamdc.spns", "com.welvelin.dpns")
            .replaceFirst("^\\[Lcom.sanomamdc.spns", "[Lcom.welvelin.dpns")
            .replaceFirst("SPNS", "DPNS"));
      }

      @Override
      protected ObjectStreamClass readClassDescriptor()
          throws IOException, ClassNotFoundException {
        ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
        String renamedClass = resultClassDescriptor.getName()
            .replaceFirst("^com.sanomamdc.spns", "com.welvelin.dpns")
            .replaceFirst("^\\[Lcom.sanomamdc.spns", "[Lcom.welvelin.dpns")
            .replaceFirst("SPNS", "DPNS");
        // The local descriptor replaces the stream's one only when the name changed, so the stored
        // fields must match the current class layout.
        if (!renamedClass.equals(resultClassDescriptor.getName())) {
          resultClassDescriptor = ObjectStreamClass.lookup(Class.forName(renamedClass));
        }
        return resultClassDescriptor;
      }

    };
  }
}
