/*
 * Runs optional user hooks around form handling. Each method looks up a class by handler name in
 * GlobalData.dynamicClass, instantiates it, passes it with dataActions through
 * RejectionUtil.rejectionModelMember, and then calls it. With no name, no registered class or a
 * failed instantiation, the input passes through unchanged.
 */
package norberix.http.modulars.auto;

import java.util.Map;

import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.apps.session.SessionDeal;
import norberix.http.utills.GlobalData;
import norberix.http.utills.RejectionUtil;

public class DealFormHandler {
    public static Map<String,Object> dealBFHandler(String handler, Map<String,Object> setsmap,
                                                   DataActions dataActions, HttpRequestWrapper requestWrapper){
        if(handler==null){
            return setsmap;
        }
        Class aClass = GlobalData.dynamicClass.get(handler);
        if(aClass==null){
            return setsmap;
        }
        try {
            FormBFHandler formHandler = (FormBFHandler) aClass.newInstance();
            RejectionUtil.rejectionModelMember(aClass,formHandler,dataActions);
            // The session handle sits in the map under the key SessionDeal only while the
            // before-hook runs, and is then removed from setsmap.
            setsmap.put("SessionDeal",new SessionDeal(requestWrapper));
            // The hook's returned map replaces setsmap as the result.
            Map<String,Object> res = formHandler.handlerBF(setsmap);
            setsmap.remove("SessionDeal");
            return res;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return setsmap;
    }

    public static String dealAFTHandler(String handler, Map<String,Object> setsmap,String rejson,DataActions dataActions){
        if(handler==null){
            return rejson;
        }
        Class aClass = GlobalData.dynamicClass.get(handler);
        if(aClass==null){
            return rejson;
        }
        try {
            // The after-hook gets setsmap and the result JSON, and its return value replaces
            // rejson.
            FormAFTHandler formHandler = (FormAFTHandler) aClass.newInstance();
            RejectionUtil.rejectionModelMember(aClass,formHandler,dataActions);
            return formHandler.handlerAFT(setsmap,rejson);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return rejson;
    }
}
