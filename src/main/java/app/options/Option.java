/*
 * Defines a typed option whose identity is its key string alone: equals and hashCode compare only
 * key, so options with the same key but different defaults or encoders count as the same map
 * entry. The value is a default, and the Encoder feeds the key bytes and a chosen value into a
 * MessageDigest; withKeyOnly and withValue use a no-op encoder, so those options add nothing to a
 * digest.
 */
package app.options;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;
import java.security.MessageDigest;

public final class Option<T> {

    /**
     * Shared by every option made without an encoder; emptyEncoder casts it to any T, which works
     * because it never reads the value.
     */
    private static final Encoder<Object> EMPTY_ENCODER = new Encoder<Object>() {
        @Override
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
            // Do nothing.
        }
    };

    private final T value;
    private final String key;
    private final Encoder<T> encoder;

    /**
     * Filled lazily by getKeyBytes and volatile so other threads see the finished array; two
     * threads may both fill it, which only repeats the same encoding.
     */
    private volatile byte[] keyBytes;

    public static <T> Option<T> of(String key, T value, Encoder<T> encoder) {
        return new Option<>(key, value, encoder);
    }

    private static <T> Encoder<T> emptyEncoder() {
        return (Encoder<T>) EMPTY_ENCODER;
    }

    private Option(String key, T value, Encoder<T> encoder) {
        // checkNotEmpty rejects a null or empty key, since the key is the option's whole identity.
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.encoder = Preconditions.checkNotNull(encoder);
    }

    public static <T> Option<T> withKeyOnly(String key) {
        return new Option<T>(key, null, Option.<T>emptyEncoder());
    }

    public static <T> Option<T> withValue(String key, T value) {
        return new Option<T>(key, value, Option.<T>emptyEncoder());
    }

    /**
     * Returns the value of the option: this can be null but is not always. See
     * {@link Options#get(Option)} for the value that will actually be used given the provided
     * and default values.
     */
    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    public void update(T value, MessageDigest messageDigest) {
        Encoder<T> encoder = this.encoder;
        encoder.update(getKeyBytes(), value, messageDigest);
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" +
                "key='" + key + '\'' +
                '}';
    }

    public interface Encoder<T> {
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

}
