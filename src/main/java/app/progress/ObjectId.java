package app.progress;

/**
 * Deletes the stored progress of work specs.
 */
public interface ObjectId {
    void deleteByWorkSpecId(String str);

    void deleteAll();
}
