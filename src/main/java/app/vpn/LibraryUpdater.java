/*
 * Installs native executables listed in the config, using the same "<name>.v" version files and
 * "tmp/" zip flow as `GeoDataManager`. `ConfigManager.applyConfig` calls `syncLib` once per
 * library with the resource for the device's ABI. The hash is taken from the extracted file, not
 * the zip, and the installed file is marked executable.
 */
package app.vpn;

import app.callback.StatusCallback;
import app.config.Resource;
import app.net.HttpClient;

import app.io.FileUtil;

import app.util.LogUtils;

import java.io.File;

public class LibraryUpdater {
    public static LibraryUpdater instance;
    public String libDir;
    public static boolean synced;
    public final HttpClient httpClient = new HttpClient();
    public final String[] libNames = new String[]{"gartalor"};

    public static LibraryUpdater getInstance() {
        if (instance == null) {
            instance = new LibraryUpdater();
        }
        return instance;
    }

    public LibraryUpdater() {
        libDir = FileUtil.baseDir + "/";
    }

    public boolean syncLib(StatusCallback callback, String name, Resource resource, int maxTries, int retry) {
        boolean result;
        String tmpDir = libDir + "tmp/";
        FileUtil.deleteDir(tmpDir);
        File file = new File(tmpDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // If the recorded version already matches, nothing is downloaded and the result is true.
        if (!FileUtil.readText(libDir + name + ".v").equals(resource.version)) {
            if (!httpClient.download(LogUtils.join(tmpDir, "tmp.zip"), resource.url, resource.size, callback, 1, 0)) {
                result = false;
            } else {
                FileUtil.unzip(tmpDir, "tmp.zip");
                // The extracted file, named exactly `name`, is hashed and compared with
                // `resource.version`.
                String hash = FileUtil.fileHash(tmpDir + name);
                if (resource.version.equals(hash)) {
                    FileUtil.deleteFile(libDir + name);
                    FileUtil.moveFile(tmpDir + name, libDir + name);
                    // The executable bit is set before the version file is written, so a recorded
                    // version means the file is runnable.
                    new File(LogUtils.append(new StringBuilder(), libDir, name)).setExecutable(true);
                    FileUtil.writeText(LogUtils.appendAll(new StringBuilder(), libDir, name, ".v"), resource.version);
                    result = true;
                } else if (retry < maxTries - 1) {
                    // With `maxTries` 3, a hash mismatch recurses at retry 1 and 2, then gives up
                    // with false.
                    return syncLib(callback, name, resource, maxTries, retry + 1);
                } else {
                    result = false;
                }
            }
        } else {
            result = true;
        }
        FileUtil.deleteDir(tmpDir);
        return result;
    }
}
