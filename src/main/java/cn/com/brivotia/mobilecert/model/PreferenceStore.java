/*
 * Contract for a typed key-value settings store with defaults.
 */
package cn.com.brivotia.mobilecert.model;

public interface PreferenceStore {

    public void put(String key, Object value);

    public Object get(String key, Object defaultValue);
}
