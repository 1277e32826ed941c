package app.backup;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link ClassListProvider}; only its converter list is asked for.
 */
public final class ClassListProvider2 implements ClassListProvider {
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
