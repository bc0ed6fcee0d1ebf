package norberix.http.modulars.auto;

import java.util.Map;

public interface FlowHandler {
    /***
     * 流程接口的实现接口
     * @param request 请求携带得参数
     * @param response 返回参数，尽量不要修改默认的key值
     * @param modename 模型名称
     * @param tempalteConfig 数据库的模型表数据
     */
    void run(Map<String, Object> request, Map<String, Object> response, String modename, Map<String, Object> tempalteConfig);
}
