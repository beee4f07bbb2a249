package app.util.encode;

/**
 * 字符串存取
 */
public interface StringStore {

    void store(String key, String value);

    /**
     * Stored under a key like store; the encrypted form is left to implementations.
     */
    void storeEncrypted(String key, String value);

    void remove(String key);

    void replace(String oldKey, String newKey);
}
