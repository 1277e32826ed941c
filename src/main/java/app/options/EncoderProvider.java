/*
 * Extends FileEncoder to Glide Resources, adding an EncodeStrategy lookup for given Options.
 */
package app.options;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.engine.Resource;

public interface EncoderProvider<T> extends FileEncoder<Resource<T>> {
    EncodeStrategy getEncoder(Options options);
}
