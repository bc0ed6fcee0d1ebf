/*
 * Declares a string-keyed cache contract for storing, reading, replacing, removing and clearing
 * arbitrary object values.
 */
package norberix.http.utills.cach;

public interface BeeCache {


    void  setCache(String key, Object value);

    Object getCache(String key);

    void remove(String key);

    boolean containsKey(String key);

    void clear();

    void replace(String key, Object val);



    static CachUtil getCachUtil(){
        return null;
    }
}
