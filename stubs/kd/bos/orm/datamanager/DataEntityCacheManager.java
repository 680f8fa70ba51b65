// Stand-in for the platform's entity cache manager; the in-memory store keeps no separate cache, so removing is a no-op (the real platform is not here).
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
        // nothing cached apart from the store itself
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }
}
