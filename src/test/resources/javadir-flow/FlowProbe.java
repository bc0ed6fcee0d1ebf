import java.util.Map;

import norberix.http.modulars.auto.FlowHandler;

/** Test-only flow event: records the approver, the form row and the submitter it was given. */
public class FlowProbe implements FlowHandler {
    @Override
    public void run(Map<String, Object> request, Map<String, Object> response, String modename, Map<String, Object> tempalteConfig) {
        Map<?, ?> aprvuser = (Map<?, ?>) request.get("aprvuser");
        Map<?, ?> sbmtuser = (Map<?, ?>) request.get("sbmtuser");
        System.setProperty("FlowProbe." + tempalteConfig.get("id"), aprvuser.get("id") + ":" + response.get("title") + ":" + sbmtuser.get("id"));
    }
}
