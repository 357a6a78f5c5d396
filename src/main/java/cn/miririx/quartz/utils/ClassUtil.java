/*
 * Turns a dotted package name into a resource path, asks the context class loader for every URL
 * holding that path, and collects fully qualified class names from each one. File URLs are walked
 * as folders by addFromFolder and jar URLs are read entry by entry by addFromJar; other protocols
 * are skipped. Both helpers append to one shared list in the order found, so a package present in
 * two places yields its names twice. I/O and URI errors come back as IllegalStateException.
 */
package cn.miririx.quartz.utils;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the names of the classes in a package, from every class folder and jar on the context
 * class loader that holds it.
 */
public class ClassUtil {

    /**
     * With childPackage true, classes of nested packages are included; "a.b" becomes the resource
     * path "a/b".
     */
    public static List<String> getClasses(String packageName, boolean childPackage) {
        List<String> classNames = new ArrayList<>();
        String path = packageName.replace('.', '/');
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    addFromFolder(new File(url.toURI()), packageName, childPackage, classNames);
                } else if ("jar".equals(url.getProtocol())) {
                    // The whole jar is listed; addFromJar keeps only entries under the package
                    // path.
                    JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
                    addFromJar(jarFile, path, childPackage, classNames);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan package " + packageName, e);
        }
        return classNames;
    }

    private static void addFromFolder(File folder, String packageName, boolean childPackage, List<String> classNames) {
        File[] files = folder.listFiles();
        // listFiles gives null when the path isn't a readable directory, which adds nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory() && childPackage) {
                // The nested package name is the parent's plus the folder name, so a/b/c gives
                // "a.b.c".
                addFromFolder(file, packageName + "." + name, true, classNames);
            } else if (name.endsWith(".class")) {
                // Inner classes count too: "Foo$Bar.class" in package "a.b" becomes "a.b.Foo$Bar".
                classNames.add(packageName + "." + name.substring(0, name.length() - ".class".length()));
            }
        }
    }

    private static void addFromJar(JarFile jarFile, String path, boolean childPackage, List<String> classNames) {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The trailing slash keeps "insideX/..." out of package "inside"; without children,
            // "inside/deep/Second.class" has a slash at index 11, past index 7, so it is dropped.
            if (name.startsWith(path + "/") && name.endsWith(".class")
                    && (childPackage || name.indexOf('/', path.length() + 1) < 0)) {
                // "inside/deep/Second.class" becomes "inside.deep.Second".
                classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
            }
        }
    }
}
