// Stand-in for the platform's entity cache manager; the in-memory store keeps no separate cache, so removing is a no-op (the real platform is not here).
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
        // nothing cached apart from the store itself
    }
}
