package app.options;

import k6.Resource;

/**
 * Also a FileEncoder over Resource<T>, besides choosing an encoder per Options.
 */
public interface EncoderProvider<T> extends FileEncoder<Resource<T>> {
    ResourceEncoder getEncoder(Options options);
}
