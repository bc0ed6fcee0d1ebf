/*
 * Parses SQL text with Druid in the MySQL dialect and rewrites it so that table and column names
 * are wrapped in double quotes. The constructor parses the text once into a statement list.
 * getTables and getColumns each walk that list with a fresh schema visitor. setTablesAndColumnQuo
 * combines both results to edit the stored sql string in place, tables first and then columns. The
 * edits are regex replacements over the whole text, so a name is quoted wherever the text matches,
 * not only where the parser located it.
 */
package norberix.http.apps.dbnet.sqlcompatible;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.alibaba.druid.util.JdbcConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 该类解析传过来的SQL进行转化、填充，以达到dm数据库要求
 * 1、给语句中的表名加上双引号
 * 2、给语句中的字段名（* 除外）加上双引号
 */
public class DmSqlCompatible implements Compatible {
    /**
     * Set to MySQL in the constructor; the same dialect is used for parsing and for every schema
     * visitor.
     */
    private DbType dbType;
    private String sql;
    /**
     * Filled once at construction, so parse errors raised by Druid come out of the constructor
     * rather than from later calls.
     */
    List<SQLStatement> stmtList;

    public DmSqlCompatible(String sql){
        this.sql = sql;
        dbType = JdbcConstants.MYSQL;
        stmtList = SQLUtils.parseStatements(sql, dbType.name());
    }

    public static DmSqlCompatible init(String sql){
       return new DmSqlCompatible(sql);
    }
    /**
     * 返回表名和字段名加上双引号后的SQL语句
     *
     * @return
     */
    @Override
    public String setTablesAndColumnQuo() {
        System.out.println("ogrsql====="+sql);
        Map<String, String> tables = getTables();// 表名
        // Table names are quoted before columns, and each value is matched at word boundaries. For
        // 'select * from user u' the word user becomes "user" wherever it stands alone, and the
        // alias key itself is never written.
        Iterator<Map.Entry<String, String>> iterator = tables.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            sql = sql.replaceAll("\\b" + entry.getValue() + "\\b", "\"" + entry.getValue() + "\"");
        }
        // 字段
        List<HColumn> columns = getColumns();
        // The star of select * is skipped so that it stays a wildcard. Each other column rewrites
        // the shared sql field in turn, so later columns see text that earlier ones have already
        // quoted.
        columns.stream().forEach(e -> {
            if (!e.getName().equals("*")) {
                sql = addColumnQuotes(sql, e.getName());
            }
        });
        System.out.println("finalsql ===="+sql);
        // The field now holds the rewritten text, so a second call starts from SQL that is already
        // quoted.
        return sql;
    }

    /**
     * 处理语句中的的字段名字，加双引号
     *
     * @param sql
     * @param column
     * @return
     */
    private String addColumnQuotes(String sql, String column) {
        // 定义正则表达式模式
        String reg = "[\\.\\,\\s\\`\\=\\(]+(" + column + ")+([\\,\\s\\`\\=\\<\\>\\)]+|$)";
        // 创建Pattern和Matcher对象
        Pattern pattern = Pattern.compile(reg);
        // The match needs a leading delimiter (dot, comma, space, backtick, equals or open paren)
        // and a trailing one (comma, space, backtick, equals, angle bracket, close paren) or the
        // end of the text. So id matches in ' id=' or '.id' but not inside 'userid'. The column
        // text is inserted unescaped and is read as a regex.
        Matcher matcher = pattern.matcher(sql);
        // 查找匹配的字符串
        while (matcher.find()) {
            // The matcher keeps scanning the original input it was created on, not the rewritten
            // sql.
            String matched = matcher.group();
            //这里应该需要判断是否为关键字，判断是否是sql语句中的key，再转换，又需要一个工具类判断
            System.out.println(matched);
            // For 'select id from t where t.id=1' and column id, the match ' id ' becomes ' "id"
            // '. replace then swaps every copy of that fragment, but a fragment at the end of the
            // text is replaced only as the tail.
            String quoted = matched.replaceAll(column, "\"" + column + "\"");
            // 将匹配片段中的字段名加双引号后替换回sql, 句末的片段只替换句末
            sql = sql.endsWith(matched) ? sql.substring(0, sql.length() - matched.length()) + quoted : sql.replace(matched, quoted);
        }
        return sql;
    }


    /**
     * 根据真实表名查找其别名
     *
     * @param tableName
     * @param tables
     * @return
     */
    private String getAlias(String tableName, Map<String, String> tables) {
        String alias = null;
        Iterator<Map.Entry<String, String>> iterator = tables.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue().equals(tableName)) {
                alias = entry.getKey();
                break;
            }
        }
        return alias;
    }

    /**
     * 获得sql语句中的表名
     *
     * @return Map<String, String> 键为别名，值为真实表名
     */
    @Override
    public Map<String, String> getTables() {
        // Keys are aliases and values are real names. A table that appears again under another
        // alias keeps only its first entry, because containsValue blocks later puts.
        Map<String, String> tables = new HashMap<>();
        for (SQLStatement stmt : stmtList) {
            SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(dbType);
            stmt.accept(visitor);
            for (SQLName originalTable : visitor.getOriginalTables()) {
                // Only plain identifiers are recorded. A qualified name such as db.t is not an
                // SQLIdentifierExpr and is skipped.
                if (originalTable instanceof SQLIdentifierExpr) {
                    // 没有别名的表名
                    String tableName = ((SQLIdentifierExpr) originalTable).getName();
                    SQLObject parent = originalTable.getParent();

                    // 获取表名的别名
                    String alias = null;
                    // The alias comes from the table source the name belongs to. With no alias,
                    // the table's own name is the key: 'from user' gives {user=user}, and 'from
                    // user u' gives {u=user}.
                    if (parent instanceof SQLPropertyExpr) {
                        alias = ((SQLPropertyExpr) parent).getResolvedTableSource().getAlias();
                    } else if (parent instanceof SQLExprTableSource) {
                        alias = ((SQLExprTableSource) parent).getAlias();
                    }
                    if (null == alias) {
                        alias = tableName;
                    }
                    if (!tables.containsValue(tableName)) {
                        tables.put(alias, tableName);
                    }
                }
            }
        }
        return tables;
    }

    @Override
    public List<HColumn> getColumns() {
        // Builds one HColumn for each column the visitor reports in each statement, copying name,
        // full name, table, data type and attributes. The same column in two statements appears
        // twice.
        List<HColumn> hColumns = new ArrayList<HColumn>();
        for (SQLStatement stmt : stmtList) {
            SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(dbType);
            stmt.accept(visitor);
            Collection<TableStat.Column> columns = visitor.getColumns();
            columns.stream().forEach(e -> {
                HColumn hColumn = new HColumn();
                hColumn.setAttributes(e.getAttributes());
                hColumn.setDataType(e.getDataType());
                hColumn.setName(e.getName());
                hColumn.setFullName(e.getFullName());
                hColumn.setTableName(e.getTable());
                hColumns.add(hColumn);
            });
        }
        return hColumns;
    }
}
