/*
 * Fills every field of cls that carries ModelResources on obj with a data proxy built for that
 * field's type, looked up by simple class name in GlobalData.dynamicModelClass and created with
 * the given DataActions. Only fields declared on cls itself are scanned, not inherited ones.
 */
package norberix.http.utills;

import java.lang.reflect.Field;

import norberix.http.annotation.ModelResources;
import norberix.http.apps.dbnet.BaseModel;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dbnet.DataProxyUtils;

public class RejectionUtil {

	/**
	 * 模型成员
	 * 
	 * @param cls
	 * @param obj
	 * @param dataActions
	 */
    public static void rejectionModelMember(Class cls,Object obj,DataActions dataActions) {

        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(ModelResources.class)) {
                field.setAccessible(true);
                String typeName = field.getType().getSimpleName();
                Class mdclass = GlobalData.dynamicModelClass.get(typeName);

                BaseModel mdobj = null;
                try {
                	// If the lookup yields no class or proxy creation fails, mdobj stays null and
                	// the field below is still assigned null.
                	mdobj = (BaseModel) new DataProxyUtils().createDataProxy(mdclass, dataActions);
                } catch (Exception e) {
                    System.err.println("不存在的模型或模型编写不符合规范");
                    e.printStackTrace();
                }

                try {
                    field.set(obj, mdobj);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
