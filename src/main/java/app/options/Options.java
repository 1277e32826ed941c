/*
 * Holds option values keyed by Option and serves as a Glide Key: updateDiskCacheKey passes each
 * stored entry to its Option's encoder in map order, so only explicitly set values reach the
 * digest. get falls back to the option's default when no value is set.
 */
package app.options;

import androidx.collection.SimpleArrayMap;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;
import java.security.MessageDigest;

public final class Options implements Key {
    private final SimpleArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        for (int i = 0; i < values.size(); i++) {
            updateEntry(values.keyAt(i), values.valueAt(i), messageDigest);
        }
    }

    private static <T> void updateEntry(Option<T> option, Object value, MessageDigest md) {
        option.update((T) value, md);
    }


    public <T> T get(Option<T> option) {
        // Testing containsKey instead of checking for null lets an explicitly stored null override
        // a non-null default.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }


    public void putAll(Options options) {
        // Entries from the other Options replace same-keyed entries here.
        values.putAll(options.values);
    }

    public Options remove(Option<?> option) {
        values.remove(option);
        return this;
    }

    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
