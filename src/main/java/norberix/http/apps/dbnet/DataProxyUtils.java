/*
 * Builds a JDK dynamic proxy for a data-access interface so that calls on it become table
 * operations run through BaseModelImpl. The table name is the interface's simple name in lower
 * case. Each call creates a fresh BaseModelImpl over the given DataActions. The called method's
 * name picks which model operation runs, and the arguments are cast by position. Methods whose
 * name matches no case can run the SQL template from their Select annotation.
 */
package norberix.http.apps.dbnet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import norberix.http.annotation.Select;

public class DataProxyUtils {
    /**
     * cls must be an interface, because Proxy.newProxyInstance rejects classes; the returned
     * object implements only cls, so the caller casts it to that interface.
     */
    public Object createDataProxy(Class<?> cls, DataActions dataActions){
        return Proxy.newProxyInstance(
                cls.getClassLoader(), new Class[]{cls}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Object obj = null;
                        // Methods declared on Object are handled here, before the table dispatch.
                        // equals compares the argument with the proxy by identity. hashCode and
                        // toString are invoked on the anonymous handler itself, not on any model.
                        // Any error is printed and null is returned.
                        if (Object.class.equals(method.getDeclaringClass())) {
                            try {
                                obj = "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
                                return obj;
                            } catch (Throwable t) {
                                t.printStackTrace();
                                return obj;
                            }
                        }
                        // Example: an interface named UserInfo maps to table "userinfo";
                        // Locale.ROOT keeps the lowercasing independent of the default locale,
                        // such as Turkish rules for "I".
                        String tableName = cls.getSimpleName().toLowerCase(Locale.ROOT);
                        // A new model per call means no model state carries from one proxy call to
                        // the next, so the close case below only closes the model created for that
                        // same call.
                        BaseModelImpl baseModelImpl = new BaseModelImpl(tableName,dataActions);
                        // Dispatch uses only the method name, so overloads with the same name
                        // share one branch and must pass arguments in the order cast here.
                        switch (method.getName()){
                            case "gainAll":
                                List<ConditionPJ> conditionPJList = (List<ConditionPJ>) args[0];
                                Sequence sequence = (Sequence) args[1];
                                obj = baseModelImpl.gainAll(conditionPJList,sequence);
                                break;
                            case "gainAllPage":
                                List<ConditionPJ> conditionPJLists = (List<ConditionPJ>) args[0];
                                // The page goes through toString and parseInt, so an Integer, Long
                                // or numeric String argument all work; text that is not a number
                                // throws NumberFormatException.
                                int page = Integer.parseInt(args[1].toString());
                                Sequence sequences = (Sequence) args[2];
                                obj = baseModelImpl.gainAllPage(conditionPJLists,page,sequences);
                                break;
                            case "gainSum":
                                List<ConditionPJ> conditionPJS = (List<ConditionPJ>) args[0];
                                String sumby = (String) args[1];
                                obj = baseModelImpl.gainSum(conditionPJS,sumby);
                                break;
                            case "gainCount":
                                List<ConditionPJ> conditionPJS2 = (List<ConditionPJ>) args[0];
                                obj = baseModelImpl.gainCount(conditionPJS2);
                                break;
                            case "gainOne":
                                List<ConditionPJ> conditionPJS3 = (List<ConditionPJ>) args[0];
                                obj = baseModelImpl.gainOne(conditionPJS3);
                                break;
                            case "connActionInsert":
                                Map<String, Object> sets = (Map<String, Object>) args[0];
                                obj = baseModelImpl.connActionInsert(sets);
                                break;
                            case "connActionRenew":
                                Map<String, Object> sets1 = (Map<String, Object>) args[0];
                                List<ConditionPJ> condition = (List<ConditionPJ>) args[1];
                                obj = baseModelImpl.connActionRenew(sets1, condition);
                                break;
                            case "delete":
                                List<ConditionPJ> conditiond = (List<ConditionPJ>) args[0];
                                obj = baseModelImpl.delete(conditiond);
                                break;
                            case "deleteById":
                                Object idd = args[0];
                                obj = baseModelImpl.deleteById(idd);
                                break;
                            case "gainOneById":
                                Object id = args[0];
                                obj = baseModelImpl.gainOneById(id);
                                break;
                            case "updateById":
                                // Argument order for both update cases: the map of column values
                                // comes first and the id second.
                                Object idup = args[1];
                                Map<String, Object> setsbyid = (Map<String, Object>) args[0];
                                obj = baseModelImpl.updateById(setsbyid,idup);
                                break;
                            case "updateByIdbo":
                                Object idupbo = args[1];
                                Map<String, Object> setsbyidbo = (Map<String, Object>) args[0];
                                obj = baseModelImpl.updateByIdbo(setsbyidbo,idupbo);
                                break;
                            case "batchInsert":
                                List<Map<String, Object>> list = (List<Map<String, Object>>) args[0];
                                obj = baseModelImpl.batchInsert(list);
                                break;
                            case "close":
                                baseModelImpl.close();
                                break;
                            // A name with no case and no Select annotation returns null. With the
                            // annotation, the first argument must be a Map of named values for the
                            // annotation's SQL template.
                            default:
                                boolean hasSelect = method.isAnnotationPresent(Select.class);
                                if(hasSelect){
                                    String presql = method.getAnnotation(Select.class).value();
                                    Map<String, Object> parameter = (Map<String, Object>) args[0];
                                    obj = baseModelImpl.querySelect(presql, parameter);
                                }
                                break;
                        }
                        return obj;
                    }
                });
    }
}
