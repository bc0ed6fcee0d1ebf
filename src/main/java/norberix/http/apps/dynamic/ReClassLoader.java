/*
 * Reads class bytes straight from a .class file under a given directory and defines them in this
 * loader. Calling findClass directly skips parent delegation.
 */
package norberix.http.apps.dynamic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class ReClassLoader extends ClassLoader {
    private String classpath;
    public ReClassLoader(String classpath) {
        this.classpath = classpath;
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] classData = new byte[0];
        try {
            classData = loadClassData(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Calling findClass twice for one name on the same loader fails, because the JVM allows
        // one definition per name per loader.
        return defineClass(name, classData, 0, classData.length);
    }

    public byte[] loadClassData(String className) throws Exception {
        String path = className.replaceAll("\\.", "/");
        // For example, classpath /app/classes/ and a.b.Foo give /app/classes/a/b/Foo.class. The
        // classpath must therefore end with a separator.
        String classPath = classpath + path + ".class";
        String firstChar = String.valueOf(classPath.charAt(0));
        if(firstChar.equals("/") && File.separatorChar == '\\'){//Windows 下 "/C:/..." 去掉首个 /
            classPath = classPath.substring(1);
        }
        File file = new File(classPath);
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            return baos.toByteArray();
        }
    }
}
