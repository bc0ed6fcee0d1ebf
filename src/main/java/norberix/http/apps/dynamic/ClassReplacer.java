/*
 * Reloads a class from the compiled class directory through a new ReClassLoader, then hands the
 * new Class and its simple name to DynamicCompiler.manageClass.
 */
package norberix.http.apps.dynamic;

public class ClassReplacer {
    /**
     * Resolved once, when the class is initialised, from the loader's root resource: the classpath
     * directory as a URL path.
     */
    private static String rootPath = DynamicCompiler.class.getClassLoader().getResource("").getPath();


    /**
     * 替换类
     *
     * @param clazz
     * @throws Exception
     */
    public static void replace(Class<?> clazz) throws Exception {
        // A new loader is created for each call, since one loader can define a given class name
        // only once.
        ReClassLoader reClassLoader = new ReClassLoader(rootPath);
        reClassLoader.loadClassData(clazz.getName());
        Class<?> newClazz = reClassLoader.findClass(clazz.getName());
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
        // Simple name, for example a.b.Foo gives Foo.
        String className = classNameArr[classNameArr.length - 1];
        //新类登记后取代旧类
        DynamicCompiler.manageClass(newClass, className);
        System.out.println("Class replaced successfully.");
    }


}
