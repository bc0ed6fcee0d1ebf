/*
 * Backs the string-keyed cache contract with one Ehcache cache named beeCache that holds at most
 * ten entries on heap. A single instance is created on the first request. Its constructor
 * initializes the cache manager and then looks up that cache. Every cache method then delegates
 * directly to the looked-up cache, so all callers share the same entries.
 */
package norberix.http.utills.cach;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

public class CachUtil implements  BeeCache{
    /**
     * heap(10) caps the on-heap store at ten entries, so once it is full, Ehcache evicts existing
     * mappings to make room for new ones.
     */
    private CacheManager cacheManager
            = CacheManagerBuilder.newCacheManagerBuilder()
            .withCache("beeCache", CacheConfigurationBuilder.newCacheConfigurationBuilder(
                            String.class, Object.class,
                            ResourcePoolsBuilder.heap(10))).build();

    /**
     * Holds the shared instance, which is created lazily by getCachUtil rather than at class load.
     */
    private static CachUtil ehcachUtil;

    private Cache<String,Object> beeCache;

    private CachUtil(){
        // init must run before getCache because an uninitialized manager cannot hand out caches.
        // The lookup types must match the String and Object configuration, or Ehcache rejects the
        // request.
        cacheManager.init();
        beeCache = cacheManager.getCache("beeCache", String.class, Object.class);

    }

    public static CachUtil getCachUtil(){
        if (ehcachUtil == null ){
            // Only the first call constructs the instance, and later calls return the same object
            // and therefore the same cache contents.
            ehcachUtil = new CachUtil();
        }
        return ehcachUtil;
    }




    @Override
    public void setCache(String key, Object value) {
        beeCache.put(key,value);
    }

    @Override
    public Object getCache(String key) {
        return beeCache.get(key);
    }

    @Override
    public void remove(String key) {
        beeCache.remove(key);
    }

    @Override
    public boolean containsKey(String key) {
        return beeCache.containsKey(key);
    }

    @Override
    public void clear() {
        beeCache.clear();
    }

    @Override
    public void replace(String key, Object val) {
        // Changes the value only when the key already has a mapping, so replacing an absent key
        // leaves the cache unchanged.
        beeCache.replace(key,val);
    }
}
