/*
 * Routes each entry that TgzUtil extracts. It checks, in this order, skip, package config, the
 * all-class manifest, the root index.d.ts, index.js and the append condition, and otherwise
 * overwrites the file. Every hook returns false here, so by default each entry is simply copied.
 * Subclasses override a hook and return true to claim an entry.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * 默认访问TGZ文件
 */
public class TgzVisit  {
    public void visitFile(File file, TarArchiveInputStream tarIn) {
        if (visitSkip(file, tarIn))
            return;
        // A hook that returns true has handled the entry. One that reads the stream and then
        // returns false leaves the later copy with only the bytes that remain.
        if (file.getName().equals(PackageConfig.PACKAGE_CONFIG) && visitPackage(file, tarIn)) {
            return;
        }
        if (file.getName().equals(SDKOutConfigEnum.ALL_JAVA_CLASS_CONFIG.configName) && visitAllClassConfig(file, tarIn))
            return;
        // 只合并包根目录的index.d.ts
        if (tarIn.getCurrentEntry().getName().equals("package/index.d.ts") && visitIndexDTS(file, tarIn))
            return;
        // Matched by bare file name, so index.js at any depth reaches this hook, unlike
        // index.d.ts, which matches only at the package root.
        if (file.getName().equals("index.js") && visitIndexTS(file, tarIn))
            return;
        // Lets a subclass accumulate content from several archives into one file instead of
        // overwriting it.
        if (visitFileToLocalAppendConditional(file)) {
            copyFileAppend(file, tarIn);
            return;
        }
        copyFile(file, tarIn);

    }

    public boolean visitSkip(File file, TarArchiveInputStream tarIn) {
        return false;
    }

    public boolean visitPackage(File file, TarArchiveInputStream tarIn) {
        return false;
    }

    public boolean visitAllClassConfig(File file, TarArchiveInputStream tarIn) {
        return false;
    }

    public boolean visitIndexDTS(File file, TarArchiveInputStream tarIn) {
        return false;
    }

    public boolean visitIndexTS(File file, TarArchiveInputStream tarIn) {
        return false;
    }

    public boolean visitFileToLocalAppendConditional(File file) {
        return false;
    }

    /**
     * Overwrites any existing file. It is protected so subclass hooks can reuse it.
     */
    protected void copyFile(File file, TarArchiveInputStream tarIn) {
        try (
                FileOutputStream fos = new FileOutputStream(file) // 注：此处如果目标文件存在时，则处理为覆盖写入
        ) {
            IOUtils.copy(tarIn, fos);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // 追加写入文件
    private void copyFileAppend(File file, TarArchiveInputStream tarIn) {
        try (
                FileOutputStream fos = new FileOutputStream(file, true)
        ) {
            IOUtils.copy(tarIn, fos);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
