package app.options;

import android.content.Context;
import k6.Resource;

/**
 * As a Key, each transformation must also supply updateDiskCacheKey.
 */
public interface Transformation<T> extends Key {
    Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight);
}
