/*
 * Compiles every .java file under javadir at startup into a new temporary directory, then loads
 * the top-level classes and registers them in GlobalData. After a failed round, files named in
 * error diagnostics are dropped and the rest are recompiled. This repeats until a round succeeds
 * or no sources remain. manageClass then sorts each loaded class into models, scheduled classes or
 * controllers.
 */
package norberix.http.apps.dynamic;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import norberix.http.annotation.Schedules;
import norberix.http.utills.GlobalData;
import norberix.http.utills.schedule.ScheduledTasks;

/**
 * 启动时编译 javadir 下的 java 源码并注册; 编译失败的源码给出提示, 其余照常加载
 */
public class DynamicCompiler {

    public static void compileDir(String javadir) {
        List<File> sources;
        // Files.walk recurses into subdirectories. A missing directory throws IOException, which
        // is printed, and compilation is skipped.
        try (Stream<Path> walk = Files.walk(new File(javadir).toPath())) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            System.err.println("javadir 不存在: " + javadir);
            return;
        }
        if (sources.isEmpty()) return;
        try {
            Path out = Files.createTempDirectory("javadir");
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            // The running classpath lets sources use framework types such as HoContext.
            // -parameters keeps method parameter names in the class files.
            List<String> options = Arrays.asList("-d", out.toString(), "-classpath", System.getProperty("java.class.path"),
                    "-encoding", "UTF-8", "-parameters");
            while (!sources.isEmpty()) {
                DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
                try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null)) {
                    Iterable<? extends JavaFileObject> units = fileManager.getJavaFileObjectsFromFiles(sources);
                    if (compiler.getTask(null, fileManager, diagnostics, options, null, units).call()) break;
                }
                Set<String> failed = new HashSet<>();
                for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                    if (diagnostic.getKind() == Diagnostic.Kind.ERROR && diagnostic.getSource() != null) {
                        System.err.println("编译失败: " + diagnostic.getSource().getName() + ":" + diagnostic.getLineNumber()
                                + " " + diagnostic.getMessage(null));
                        // Failed files are matched by absolute path, the same form that removeIf
                        // uses below.
                        failed.add(new File(diagnostic.getSource().toUri()).getAbsolutePath());
                    }
                }
                // Errors without a source cannot be removed from the list, so compilation stops
                // here and nothing is loaded, rather than looping again.
                if (failed.isEmpty()) return;
                sources.removeIf(f -> failed.contains(f.getAbsolutePath()));
            }
            loadClasses(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void loadClasses(Path out) throws IOException {
        // The parent is this class's loader, so compiled classes see framework annotations such as
        // Schedules as the same types.
        URLClassLoader loader = new URLClassLoader(new URL[]{out.toUri().toURL()}, DynamicCompiler.class.getClassLoader());
        List<String> names = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(out)) {
            walk.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                String name = out.relativize(p).toString();
                // The class name comes from the path: pkg/Hello.class becomes pkg.Hello once the
                // 6-character .class suffix is cut.
                names.add(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'));
            });
        }
        for (String name : names) {
            // Nested and anonymous classes, whose names contain $, are not registered directly.
            if (name.contains("$")) continue;
            try {
                Class<?> cls = loader.loadClass(name);
                manageClass(cls, cls.getSimpleName());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 注册类: 全部进 dynamicClass; 接口为模型; @Schedules 类启动定时任务; 其余为控制器
     */
    public static void manageClass(Class<?> cls, String className) {
        // Registration is by simple name, so same-named classes in different packages overwrite
        // each other.
        GlobalData.dynamicClass.put(className, cls);
        if (cls.isInterface()) {
            GlobalData.dynamicModelClass.put(className, cls);
        } else if (cls.isAnnotationPresent(Schedules.class)) {
            ScheduledTasks.get().start(cls);
        } else {
            GlobalData.dynamicControllerClass.put(className, cls);
            // Keeps the name list free of duplicates if a class is registered again.
            if (!GlobalData.dynamicClassname.contains(className)) {
                GlobalData.dynamicClassname.add(className);
            }
        }
    }
}
