package norberix.http.apps.dynamic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassReplacer {
    private static String rootPath = DynamicCompiler.class.getClassLoader().getResource("").getPath();


    /**
     * 替换类
     *
     * @param clazz
     * @throws Exception
     */
    public static void replace(Class<?> clazz) throws Exception {
        ReClassLoader reClassLoader = new ReClassLoader(rootPath);
        reClassLoader.loadClassData(clazz.getName());
        Class<?> newClazz = reClassLoader.loadClass(clazz.getName());
        replaceClass(clazz, newClazz);

    }


    /**
     * 替换类核心方法
     *
     * @param oldClass
     * @param newClass
     * @throws Exception
     */
    private static void replaceClass(Class<?> oldClass, Class<?> newClass) throws Exception {
        String classAllName = newClass.getName();
        String[] classNameArr = classAllName.split("\\.");
        String className = classNameArr[classNameArr.length - 1];
        Field field = Class.forName("java.lang.Class").getDeclaredField("resolved");
        field.setAccessible(true);

        Field modifiersField = Field.class.getDeclaredField("modifiers");
        modifiersField.setAccessible(true);
        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);

        field.set(oldClass, false);
        field.set(newClass, true);

        DynamicCompiler.managClass(newClass, className);
        System.out.println("Class replaced successfully.");
    }


}
