/*
 * Exposes the StorageFiles singleton through one static field.
 */
package app.storage;

public final class StorageAccess {
    public static final StorageFiles storage = StorageFiles.INSTANCE;
}
