/*
 * Runs a dynamically registered controller method for an HO request. The data parameter is parsed
 * as JSON and merged with the other request parameters, and a HoContext is built. The class and
 * method names come from path segments 2 and 3. Before each call the method must pass
 * hoPermission, and resPermission too when it carries Permission. A Cached method's result is
 * stored under a key built from the class, the method and a code derived from the parameters. The
 * DataActions handle obtained for the request is closed in the finally block.
 */
package norberix.http.apps.handler;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import norberix.http.annotation.Cached;
import norberix.http.annotation.ExcludeL;
import norberix.http.annotation.Permission;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dynamic.HoContext;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.apps.response.HttpResponseWrapper;
import norberix.http.utills.GlobalData;
import norberix.http.utills.RejectionUtil;
import norberix.http.utills.ServerResponseInfo;
import norberix.http.utills.SystemUtils;

public class HOHandler {


    public HOHandler() {
    }

    public String handler(HttpRequestWrapper httpRequestWrapper, HttpResponseWrapper httpResponseWrapper) {

        Map<String, String> pdata = new HashMap<>();
        try {
            // A parse failure, or a JSON value that is not an object (the cast fails), gives the
            // parameter-error reply.
            pdata = (Map<String, String>) JSON.parse(httpRequestWrapper.getParams().get("data"));
        } catch (Exception e) {
            return "{\"serverinfo\":\"参数错误\"}";
        }
        Map<String, String> allp = httpRequestWrapper.getParams();
        Map<String, String> item = new HashMap<>();
        if (pdata != null && !pdata.isEmpty()) {
            item.putAll(pdata);
        }
        if (allp != null && !allp.isEmpty()) {
            // Request parameters are added after the parsed data, so for a key present in both the
            // request value wins. The merged map replaces Params for everything downstream, cache
            // keys included.
            item.putAll(allp);
        }
        httpRequestWrapper.Params = item;
        DataActions dataActions = DBAdaptation.getDataActions();
        // HttpResponseWrapper is passed where HttpResponseMain is expected, so it must be of that
        // type.
        HoContext hoContext = new HoContext(dataActions, httpRequestWrapper,httpResponseWrapper);
        try {
            String[] uriarr = httpRequestWrapper.getUILArray();

            // At least four segments are needed, because index 3 holds the method name.
            if (uriarr.length <= 3) return ServerResponseInfo.customE("访问路径错误");

            String className = uriarr[2];

            // Anything after ? is dropped, so list?id=1 gives list.
            String funcName = uriarr[3].split("\\?")[0];

            // The name must be registered in dynamicClassname before dynamicControllerClass is
            // consulted.
            if (!GlobalData.dynamicClassname.contains(className)) {
                return ServerResponseInfo.customE("不存在模块" + className);
            }

            String res = null;
            Class cls = GlobalData.dynamicControllerClass.get(className);
            Object obj = null;
            try {
                // A new controller instance is made per request and needs an accessible
                // no-argument constructor. A failure returns the formatted exception.
                obj = cls.newInstance();
            } catch (InstantiationException e) {
                res = ServerResponseInfo.formalException(e);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                res = ServerResponseInfo.formalException(e);
            }
            if (obj == null) return res;

            RejectionUtil.rejectionModelMember(cls, obj, dataActions);

            // getMethods covers only public methods, inherited ones included. Every overload with
            // the name runs in turn, and the last result is returned.
            Method[] methods = cls.getMethods();
            boolean found = false;
            for (Method method : methods) {
                if (method.getName().equals(funcName)) {
                    // Checks run for each matching method before it is invoked, and a refusal ends
                    // the request at once.
                    if (!hoPermission(method, httpRequestWrapper, httpResponseWrapper)) return "{\"serverinfo\":\"无此权限\"}";
                    if (method.isAnnotationPresent(Permission.class))
                        if (resPermission(method, hoContext) == false) return "{\"serverinfo\":\"无此权限\"}";


                    if (method.isAnnotationPresent(Cached.class)) {
                        String unicode = SystemUtils.convertMapToUniqueCode(hoContext.httpRequest.getParams());
                        // Key shape is Foo.list.<code>. On a miss the method is invoked and its
                        // result stored. On a hit the stored value's toString is returned; the
                        // permission checks above still run, but the method body does not.
                        String cacheKey = className + "." + funcName + "." + unicode;

                        if (GlobalData.beeCache.getCache(cacheKey) == null) {
                            res = playMethod(method, obj, hoContext);
                            GlobalData.beeCache.setCache(cacheKey, res);
                        } else {
                            res = GlobalData.beeCache.getCache(cacheKey).toString();
                        }
                    } else {
                        res = playMethod(method, obj, hoContext);
                    }

                    found = true;
                }
            }

            // When no public method has that name, the no-function reply is returned.
            if (found != true) {
                res = ServerResponseInfo.noFunction(funcName);
            }

            hoContext = null;
            httpRequestWrapper = null;
            httpRequestWrapper = null;
            return res;
        } finally {
            // Runs on every exit after the handle is obtained, including the early error returns.
            dataActions.close();
        }
    }

    /**
     * 调用目标方法，异常时返回异常信息
     *
     * @param method
     * @param obj
     * @param hoContext
     * @return
     */
    private String playMethod(Method method, Object obj, HoContext hoContext) {
        String res = null;
        try {
            // The HoContext is passed as the only argument. The method must take exactly one
            // parameter that accepts HoContext and return a String or null; otherwise an
            // IllegalArgumentException or ClassCastException leaves this method uncaught.
            // Exceptions thrown inside the method arrive wrapped in InvocationTargetException and
            // become formatted text.
            res = (String) method.invoke(obj, hoContext);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            res = ServerResponseInfo.formalException(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            res = ServerResponseInfo.formalException(e);
        }
        return res;
    }

    /**
     * 权限构造
     *
     * @param method
     * @param httpRequestWrapper
     * @param httpResponseWrapper
     * @return
     */
    private boolean hoPermission(Method method, HttpRequestWrapper httpRequestWrapper, HttpResponseWrapper httpResponseWrapper) {
        // ExcludeL skips every check, the Safety one included.
        if (method.isAnnotationPresent(ExcludeL.class)) return true;
        if (!Safety.filedSafe(httpRequestWrapper.getRequest(), httpResponseWrapper.getContext().channel()))
            return false;
        // Safety runs before the auth test, so even mode 0 refuses a request that fails it. In any
        // other mode an admin session is enough here, whatever its role.
        if (GlobalData.server_conf_dom4j.getAuth() == 0) return true;
        Object admin = httpRequestWrapper.getSession("admin");
        if (Objects.nonNull(admin)) {
            return true;
        }
        return false;
    }

    /***
     * 资源级
     * 构造高级前端控制接口权限
     *
     * @param method
     * @param hoContext
     * @return
     */
    private boolean resPermission(Method method, HoContext hoContext) {
        // Without an admin session this refuses. With one, rid must be present and numeric.
        if (Objects.isNull(hoContext.httpRequest.getSession("admin"))) return false;
        Map<String, Object> adminmap = (Map<String, Object>) hoContext.httpRequest.getSession("admin");
        int rid = Integer.parseInt(adminmap.get("rid").toString());
        int[] value = getPermission(method);
        // For example, Permission({1, 3}) admits rid 3 and refuses rid 2.
        return containsValue(value, rid);
    }

    /**
     * An absent annotation yields an empty array, which matches no role.
     */
    private int[] getPermission(Method method) {
        Permission methodPermission = method.getAnnotation(Permission.class);
        if (methodPermission != null) {
            return methodPermission.value();
        }
        // 方法没有设置权限注解时返回空数组
        return new int[0];
    }

    private boolean containsValue(int[] roles, int role) {
        for (int num : roles) {
            if (num == role) {
                return true;
            }
        }
        return false;
    }
}
