/*
 * Reuses all of ResultSetPerser and only renames the generated-key field.
 */
package norberix.http.apps.dbnet.persors;

/**
 * 达梦结果集转换, 自增键名为 AUTO_GEN_KEY
 */
public class ResultSetPerserDM extends ResultSetPerser {
    @Override
    protected String keyName() {
        return "AUTO_GEN_KEY";
    }
}
