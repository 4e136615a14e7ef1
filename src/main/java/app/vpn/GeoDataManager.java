/*
 * Keeps geo data files in the app's base folder in step with the config's `Resource` entries,
 * pairing each file with a "<key>.v" file that holds the installed version string. `isStale`
 * compares that string with the remote version. `downloadFile` fetches a zip into "tmp/", unzips
 * it, checks the hash, moves the file into place and records its version, retrying recursively up
 * to `maxTries`.
 */
package app.vpn;

import app.callback.StatusCallback;
import app.config.Resource;
import app.net.HttpClient;

import app.io.FileUtil;

import app.util.LogUtils;

import java.io.File;

public class GeoDataManager {
    public static GeoDataManager instance;

    public GeoDataManager() {
        this.httpClient = new HttpClient();
        this.filesDir = FileUtil.baseDir +"/";
    }

    public String filesDir;

    public final HttpClient httpClient;

    public static GeoDataManager getInstance() {
        if (instance == null) {
            instance = new GeoDataManager();
        }
        return instance;
    }

    /**
     * Any exception, such as a missing version file, counts as stale.
     */
    public boolean isStale(String key, Resource remote) {
        try {
            return !FileUtil.readText(this.filesDir + key + ".v").equals(remote.version);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean downloadFile(StatusCallback callback, String key, Resource resource, int maxTries, int retry) {
        boolean result;
        String tmpDir = filesDir + "tmp/";
        // "tmp/" is the same folder `LibraryUpdater.syncLib` uses; both clear it at start and end.
        FileUtil.deleteDir(tmpDir);
        File file = new File(tmpDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!FileUtil.readText(filesDir + key + ".v").equals(resource.version)) {
            // HttpClient is given a single try here; retries happen only through recursion when
            // the hash doesn't match.
            if (!httpClient.download(LogUtils.join(tmpDir, "tmp.zip"), resource.url, resource.size, callback, 1, 0)) {
                result = false;
            } else {
                FileUtil.unzip(tmpDir, "tmp.zip");
                String hash = FileUtil.fileHash(tmpDir + "tmp.zip");
                // The zip's hash must equal `resource.version`. With `maxTries` 3, retries 0 and 1
                // recurse and retry 2 returns false.
                if (resource.version.equals(hash)) {
                    FileUtil.deleteFile(filesDir + key);
                    FileUtil.moveFile(tmpDir + key, filesDir + key);
                    FileUtil.writeText(LogUtils.appendAll(new StringBuilder(), filesDir, key, ".v"), resource.version);
                    result = true;
                } else if (retry < maxTries - 1) {
                    // The recursive call clears "tmp/" itself and returns directly, skipping this
                    // frame's cleanup.
                    return downloadFile(callback, key, resource, maxTries, retry + 1);
                } else {
                    result = false;
                }

                // After any hash outcome, an existing "<key>.v" file sets the result to true.
                File versionFile = new File(LogUtils.appendAll(new StringBuilder(), filesDir, key, ".v"));
                if (versionFile.exists()) {
                    result = true;
                }
            }
        } else {
            result = true;
        }
        FileUtil.deleteDir(tmpDir);
        return result;
    }
}
