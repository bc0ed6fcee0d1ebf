/*
 * Mapper interface on mcb_note with three selects, each taking a map with title and num. They
 * differ only in the if clause: kept on one line, split by newlines, or holding a literal with <>.
 */
import java.util.List;
import java.util.Map;

import norberix.http.annotation.Select;
import norberix.http.apps.dbnet.BaseModel;

public interface Mcb_note extends BaseModel {
    @Select("select num from mcb_note where title = #{title} <if test='num == 7'>and num = ${num}</if>")
    List<Map<String, Object>> byTitle(Map<String, Object> map);

    @Select("select num from mcb_note where title = #{title}\n<if test='num == 7'>\nand num = ${num}\n</if>")
    List<Map<String, Object>> byTitleLines(Map<String, Object> map);

    @Select("select num from mcb_note where title = #{title} <if test='num == 7'>and title <> 'other'</if>")
    List<Map<String, Object>> byTitleQuoted(Map<String, Object> map);
}
