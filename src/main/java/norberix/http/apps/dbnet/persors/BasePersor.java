/*
 * Declares how a JDBC ResultSet is turned into JSON text, with a flag for array output, or into a
 * list of maps.
 */
package norberix.http.apps.dbnet.persors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface BasePersor {
    String resultSetToJson(ResultSet resultSet, boolean asArray) throws SQLException;

    List<Map<String,Object>> toListMap(ResultSet resultSet) throws SQLException;

    String toJson(ResultSet resultSet,boolean asArray) throws SQLException;
}
