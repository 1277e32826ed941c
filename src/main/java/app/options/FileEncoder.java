/*
 * Declares writing data to a File under Options, returning a boolean result.
 */
package app.options;

import java.io.File;

public interface FileEncoder<T> {
    boolean encode(T data, File file, Options options);
}
