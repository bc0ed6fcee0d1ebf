/*
 * Pairs a SQL condition string with a list of values that belong to it.
 */
package norberix.http.apps.dbnet;

import java.util.List;

public class FinalCondition {
    private String conditionStr;
    private List<Object> conditionData;

    public String getConditionStr() {
        return conditionStr;
    }

    public void setConditionStr(String conditionStr) {
        this.conditionStr = conditionStr;
    }

    public List<Object> getConditionData() {
        return conditionData;
    }

    public void setConditionData(List<Object> conditionData) {
        this.conditionData = conditionData;
    }
}
