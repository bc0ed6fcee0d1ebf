import java.util.Map;

import norberix.http.modulars.auto.FlowHandler;

/** Test-only flow event: records the approver and the form row it was given. */
public class FlowProbe implements FlowHandler {
    @Override
    public void run(Map<String, Object> request, Map<String, Object> response, String modename, Map<String, Object> tempalteConfig) {
        Map<?, ?> aprvuser = (Map<?, ?>) request.get("aprvuser");
        System.setProperty("FlowProbe." + tempalteConfig.get("id"), aprvuser.get("id") + ":" + response.get("title"));
    }
}
