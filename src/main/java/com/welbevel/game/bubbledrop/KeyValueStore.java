/*
 * Readers look up a key in the accumulated string and convert the text between its "=" and the
 * next "::". When the key is absent or its value does not parse, they fall back to the given
 * default. Writers only append, and save hands the whole string to AppInfo.saveRecord.
 */
package com.welbevel.game.bubbledrop;

// Stores settings as a flat "key=value::" string.
final class KeyValueStore {

  KeyValueStore(String data) {
    this.data = data;
  }

  public final String readValue(String key) {
    String delim = key + "=";
    int s, e;
    // When a key appears more than once, the first occurrence is returned. Example: in
    // "vol=80::snd=1::", reading "vol" takes index 4 up to index 6, which is "80". A missing key
    // gives "".
    s = data.indexOf(delim);
    e = data.indexOf("::", s);
    String value = "";
    if (s != -1 && e != -1) {
      value = data.substring(s + delim.length(), e);
    }
    return value;
  }

  public final String readString(String key, String defaultValue) {
    String value = readValue(key);
    if (value == null) {
      return defaultValue;
    }
    if (value.length() == 0) {
      return defaultValue;
    }
    return value;
  }

  public final int readInt(String key, int defaultValue) {
    String strValue = null;
    int value = 0;
    try {
      // An empty or non-numeric value makes parseInt throw, so the default is returned.
      value = Integer.parseInt(strValue = readValue(key));
    } catch (Exception e) {
      value = defaultValue;
    }
    return value;
  }

  public final long readLong(String key, long defaultValue) {
    long value = defaultValue;
    String v = readValue(key);
    try {
      value = Long.parseLong(v);
    } catch (Exception e) {}
    return value;
  }

  public final boolean readBoolean(String key, boolean defaultValue) {
    int v = 0;
    // Any nonzero stored number reads as true; the default passes through readInt as 1 or 0.
    return ((v = readInt(key, (defaultValue) ? 1 : 0)) != 0);
  }

  public final void writeString(String key, String value) {
    // Appends without removing any earlier entry for the same key.
    data = data + key + '=' + value + "::";
  }

  public final void writeInt(String key, int value) {
    data = data + key + '=' + value + "::";
  }

  public final void writeLong(String key, long value) {
    data = data + key + '=' + value + "::";
  }

  public final void writeBoolean(String key, boolean value) {
    data = data + key + '=' + ((value) ? 1 : 0) + "::";
  }

  public final void save() {
    AppInfo.saveRecord(data);
  }

  String data;
}
