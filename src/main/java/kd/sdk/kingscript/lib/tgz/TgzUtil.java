/*
 * Walks a gzip-compressed tar archive and maps each entry to a path under a destination directory.
 * A leading "package" in the entry name is replaced by the module name, and any entry that would
 * land outside the directory is rejected. Each non-directory entry is handed, along with the live
 * stream, to a TgzVisit. Configure the instance through build or the setters before calling
 * iterator. The visitor must read the entry's bytes during visitFile, because the next
 * getNextTarEntry moves past whatever is left.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 *
 * tgz 节点迭代
 *
 */
public class TgzUtil {
    private String tgzPath;
    private String destDirPath;
    private String moduleName;

    public String getTgzPath() {
        return tgzPath;
    }

    public void setTgzPath(String tgzPath) {
        this.tgzPath = tgzPath;
    }

    public String getDestDirPath() {
        return destDirPath;
    }

    public void setDestDirPath(String destDirPath) {
        this.destDirPath = destDirPath;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public static TgzUtil build(String tgzPath, String destDirPath, String moduleName) {
        TgzUtil tgzUtil = new TgzUtil();
        tgzUtil.setTgzPath(tgzPath);
        tgzUtil.setDestDirPath(destDirPath);
        tgzUtil.setModuleName(moduleName);

        return tgzUtil;
    }

    /**
     * A null or blank path makes this a no-op. Any failure, including a rejected entry path, is
     * rethrown as RuntimeException, which ends the walk.
     */
    public void iterator(TgzVisit tgzVisit) {
        String path = getTgzPath();
        if (null != path && !path.trim().isEmpty()) {
            try (
                    FileInputStream fis = new FileInputStream(path);
                    TarArchiveInputStream tarIn = new TarArchiveInputStream(new GZIPInputStream(fis))
            ) {
                TarArchiveEntry entry;
                while ((entry = tarIn.getNextTarEntry()) != null) {
                    // Runs for directory entries too, so their paths are checked and their parents
                    // created even though the visitor never sees them.
                    File newFile = TgzUtil.getFile(getDestDirPath(), getModuleName(), entry);
                    if (entry.isDirectory()) {
                        // 目录节点跳过
                    } else {
                        tgzVisit.visitFile(newFile, tarIn);

                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private static File getFile(String destDirPath, String moduleName, TarArchiveEntry entry) {

        String fileName = entry.getName();
        if (fileName.startsWith("package")) {
            // substring(7) drops the seven characters of "package", so "package/index.d.ts" with
            // module "sdk" becomes "sdk/index.d.ts". A name like "packages/x" becomes "sdks/x".
            fileName = moduleName + fileName.substring(7);
        }
        File newFile = new File(destDirPath + File.separator + fileName);
        // Blocks names such as "package/../../x" whose canonical path escapes the destination
        // directory.
        if (!isWithin(destDirPath, newFile)) {
            throw new IllegalArgumentException("Entry is outside of the target dir: " + entry.getName());
        }
        // For a path that is not an existing directory, only its parent is created, so the visitor
        // can open the file for writing.
        if (newFile.isDirectory()) {
            newFile.mkdirs();
        } else {
            new File(newFile.getParent()).mkdirs();
        }
        return newFile;
    }

    private static boolean isWithin(String destDirPath, File file) {
        try {
            String base = new File(destDirPath + File.separator).getCanonicalPath();
            // The trailing separator keeps a base of "/out" from accepting "/out2/file" as a
            // prefix match.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }


}
