/*
 * Static UTF-8 helpers for reading classpath resources and files, writing text files, and
 * collecting files from a directory tree. IO failures are rethrown as UncheckedIOException, except
 * in readString, which declares IOException.
 */
package kd.sdk.kingscript.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * 文件工具
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 读取类路径资源(UTF-8)
     *
     * @param resource 资源路径
     * @return 资源文本，不存在时返回""
     */
    public static String readResource(String resource) {
        // Per Class.getResourceAsStream, a name resolves relative to FileUtil's package unless it
        // starts with "/".
        try (InputStream is = FileUtil.class.getResourceAsStream(resource)) {
            return is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String readString(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /**
     * 保存文本(UTF-8)，自动创建上级目录
     */
    public static void save(String path, String text) {
        try {
            Path p = Paths.get(path);
            // A bare file name has no parent, so no directory is created for it.
            if (p.getParent() != null) {
                Files.createDirectories(p.getParent());
            }
            // Any existing file content is replaced.
            Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 递归收集文件
     */
    public static void collectFiles(File root, List<File> files, FileFilter filter) {
        // Only files reach the filter; directories are always walked into and never added.
        if (root.isFile()) {
            if (filter.accept(root)) {
                files.add(root);
            }
        } else {
            // listFiles returns null for a missing path or a read error, which ends that branch
            // without an error.
            File[] children = root.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectFiles(child, files, filter);
                }
            }
        }
    }
}
