/*
 * Builds the list of script library modules found on the classpath. It deletes and recreates the
 * script_modules directory and extracts module content from every classpath jar into it through
 * DenpendenciesParse. For shortened-command classpath jars, it also follows the entries in the
 * jar's manifest Class-Path. It then scans the extracted tree, and each directory holding a
 * package config file becomes a LibModuleOfStore. Loading runs once under the class lock. If a
 * load throws, the loaded flag stays false and the next call clears the list and retries.
 */
package kd.sdk.kingscript.lib;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.tgz.DenpendenciesParse;
import kd.sdk.kingscript.lib.tgz.IndexDTSMerger;
import kd.sdk.kingscript.lib.tgz.PackageConfig;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;

public final class JarLibModuleLoader {
    /**
     * A relative directory name, so it is resolved against the process working directory.
     */
    public final static String SCRIPT_MODULES_DIR = "script_modules";
    private final static String scriptDirName = "script/";
    private final static String tgzExt = ".tgz";
    /**
     * Filled only inside the synchronized loadJarModules; getModules exposes a read-only view of
     * this same list.
     */
    private final static List<LibModuleOfStore> modules = new ArrayList<>(32);
    private final static AtomicBoolean loaded = new AtomicBoolean();
    /**
     * The flag is set only after the try block completes, so an exception skips it and leaves the
     * load to be retried.
     */
    public static synchronized List<LibModuleOfStore> loadJarModules() {
        if(!loaded.get()) {
            try(Cost ignored = Collector.cost("JarLibModuleLoader.loadJarModules", "").logOnClose()) {
                // 上次加载失败时重新加载
                modules.clear();
                extractLibModuleInPathJars(SCRIPT_MODULES_DIR);
                String targetDirPath = SCRIPT_MODULES_DIR +"/";
                File root = new File(targetDirPath);
                List<File> packageJsonFiles = findPackageJsonFiles(root);
                for (File packageJsonFile : packageJsonFiles) {
                    // Requires LibModule.ofStore to return a LibModuleOfStore for a store root, or
                    // the cast fails.
                    LibModule module = LibModule.ofStore(packageJsonFile.getParentFile().getAbsolutePath());
                    modules.add((LibModuleOfStore) module);
                }
            }
            loaded.set(true);
            Logs.getLogger().info("loadJarModules(" + modules.size() + "): " + modules.stream().map(LibModuleOfStore::getStoreRootPath).collect(Collectors.toList()));
        }
        return modules;
    }

    /**
     * Empty until loadJarModules has run; the view reflects later changes to the list.
     */
    public static List<LibModule> getModules() {
        return Collections.unmodifiableList(modules);
    }
    public static List<File> findPackageJsonFiles(File directory) {
        List<File> packageJsonFiles = new ArrayList<>();
        findPackageJsonFilesHelper(directory, packageJsonFiles);
        return packageJsonFiles;
    }
    /**
     * Recurses depth-first and collects every file with the package config name at any depth,
     * including nested ones. listFiles returns null for a non-directory or an I/O error, and such
     * entries are skipped.
     */
    private static void findPackageJsonFilesHelper(File directory, List<File> packageJsonFiles) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findPackageJsonFilesHelper(file, packageJsonFiles);
            } else if (file.getName().equals(PackageConfig.PACKAGE_CONFIG)) {
                packageJsonFiles.add(file);
            }
        }
    }
    /**
     * Deletes files before their directories, so each directory is empty when removed. The first
     * failure aborts the walk with an IOException.
     */
    public static void deleteDirectory(final Path path) throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * The previous extraction is removed completely, and a failure is rethrown unchecked. Only
     * classpath elements that are files and either end in ".jar" or contain "generated-" are
     * extracted. One parseModuleSet is passed to every parse call of this run.
     */
    private static void extractLibModuleInPathJars(String targetDirPath) {
        try {
            if (new File(targetDirPath).exists()) {
                deleteDirectory(Paths.get(new File(targetDirPath).getAbsolutePath()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        new File(targetDirPath).mkdirs();
        String classpath = System.getProperty("java.class.path");
        String[] classpathElements = classpath.split(System.getProperty("path.separator"));
        Set<String> parseModuleSet = new HashSet<>();
        for (String element : classpathElements) {
            File file = new File(element);
            if (file.isFile() && (element.endsWith(".jar") || element.contains("generated-"))) {
                extractJarFile(element, new File(targetDirPath).getAbsolutePath(), false, parseModuleSet);
            }
        }
        IndexDTSMerger.destoryListener();
    }
    /**
     * Applies only to names like "classpath.jar", "classpath12.jar" or anything containing
     * "generated-"; other jars, or those lacking a manifest or a Class-Path, yield null.
     * Class-Path entries are space-separated URIs. Files among them are canonicalized and filtered
     * by includeJars, while non-file entries such as directories are kept as absolute paths
     * without filtering.
     */
    private static String[] getShortenCommandJarPaths(JarFile jarFile) throws IOException {
        String name = jarFile.getName();
        if (name.matches(".*classpath\\d*\\.jar") || name.contains("generated-")) { //支持classpath jar和解压后的文件夹generated-，或classpath.jar
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                Attributes mainAttributes = manifest.getMainAttributes();
                if (mainAttributes != null) {
                    String value = mainAttributes.getValue(Attributes.Name.CLASS_PATH);
                    if (value != null) {
                        String[] paths = value.split(" ");
                        List<String> ret = new ArrayList<>(paths.length);
                        for (String item : paths) {
                            Path path = Paths.get(URI.create(item));
                            File file = path.toFile();
                            if(file.isFile()) {
                                String s = file.getCanonicalPath();
                                if (includeJars(s)) {
                                    ret.add(s);
                                }
                            }else{
                                ret.add(file.getAbsolutePath());
                            }
                        }
                        return ret.toArray(new String[ret.size()]);
                    }
                }
            }
        }
        return null;
    }
    /**
     * Matching runs on the slash-normalized path. Temporary classpath and generated paths are
     * always included; otherwise any path containing "sdk-bos-internal-jdk" is excluded, and every
     * other path is included.
     */
    private static boolean includeJars(String jarFilePath) {
        jarFilePath = jarFilePath.replace('\\', '/');
        if (jarFilePath.contains("/Temp/classpath") || jarFilePath.contains("/Temp/generated-")) {//临时classpath总是包含
            return true;
        }
        if (jarFilePath.contains("sdk-bos-internal-jdk")) {//排除internal jar包
            return false;
        }
       return true;
    }
    /**
     * Top-level calls pass false and expand a jar's manifest Class-Path once; the nested calls
     * pass true and do not expand again, so expansion is one level deep. A directory from a
     * manifest is parsed directly without being opened as a jar.
     */
    private static void extractJarFile(String jarFilePath, String targetDirPath, boolean nonShortenCommandJar, Set<String> parseModuleSet) {
        if (!includeJars(jarFilePath)) {
            return;
        }
        if(new File(jarFilePath).isDirectory() && nonShortenCommandJar) {
            DenpendenciesParse.parseLibRepoJar(parseModuleSet, jarFilePath, targetDirPath);
            return;
        }
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            if(!nonShortenCommandJar){
                String[] jarPaths = getShortenCommandJarPaths(jarFile);//可能为null
                if(jarPaths != null) {
                    for(String path : jarPaths){
                        extractJarFile(path, targetDirPath, true, parseModuleSet);
                    }
                }
            }
            // The jar itself is parsed after any manifest entries it lists; an IOException while
            // opening it becomes a ScriptException naming the jar.
            DenpendenciesParse.parseLibRepoJar(parseModuleSet, jarFilePath, targetDirPath);
        } catch (IOException e) {
            throw new ScriptException("Try extract script module failed: " + jarFilePath, e);
        }
    }
}
