/*
 * Sets up one file-backed cache layer whose file name is always lanlezo_bdid_v2, with the
 * directory and storage root taken from the constructor arguments.
 */
package lanlezo.cache;

import runtime.ParamChecks;

public final class InnerStorageCache extends AbstractStorageCache {

    //0=external inner storage, otherwise inner storage
    public int idType = 0;
    public final String fileName;
    public final String relativeDirPath;

    /**
     * Both branches are the same: every layer uses file name lanlezo_bdid_v2, so layers differ
     * only by storage root and relativeDir.
     */
    public InnerStorageCache(String name, int mode, String relativeDir, int idType) {
        super(name, mode);
        this.idType = idType;
        if (idType != 0 && idType == 1) {
            ParamChecks.checkNotNull("name", name);
            ParamChecks.checkNotNull("relativeDir", relativeDir);


            this.fileName =  "lanlezo_bdid_v2";
            this.relativeDirPath = relativeDir;
        } else {
            ParamChecks.checkNotNull("name", name);
            ParamChecks.checkNotNull("relativeDir", relativeDir);
            this.fileName =  "lanlezo_bdid_v2";
            this.relativeDirPath = relativeDir;
        }
    }

    /**
     * Flag bit 1 replaces name with inner_cache for idType 1 or with external_inner_cache
     * otherwise, and bit 2 gives mode 3 instead of 0. Bit 8 replaces relativeDir with "", and any
     * idType other than 1 becomes 0. For example, flag 10 keeps the name, sets mode 3 and uses "".
     */
    public InnerStorageCache(String name, String relativeDir, int flag, int idType) {
        this(
                idType != 0 && idType == 1 ? ((flag & 1) != 0 ? "inner_cache" : name) :
                        ((flag & 1) != 0 ? "external_inner_cache" : name),
                idType != 0 && idType == 1 ? ((flag & 2) != 0 ? 3 : 0) :
                        ((flag & 2) != 0 ? 3 : 0),
                ((flag & 8) != 0 ? "" : relativeDir),
                idType != 0 && idType == 1 ? 1 : 0);
    }
}
