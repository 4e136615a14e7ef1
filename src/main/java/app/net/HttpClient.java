/*
 * Blocking HTTP over HttpURLConnection: request returns a whole 2xx body in memory, and download
 * streams it to a file with percent progress. Both retry by calling themselves with retryCount one
 * higher until maxTries tries are spent, with no pause between tries. open sets the method, the
 * headers and the 10-second connect and read timeouts they share.
 */
package app.net;

import app.callback.StatusCallback;
import app.io.FileUtil;
import app.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {

    /**
     * maxTries is the number of tries, retryCount the tries made so far. Never returns null: on
     * any failure, after the last try, success is false and body null.
     */
    public HttpResponse request(String url, String method, Map<String, String> headers, byte[] body, int maxTries, int retryCount) {
        HttpResponse response = new HttpResponse();
        try {
            HttpURLConnection connection = open(url, method, headers);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Any status outside 200–299 leaves success false without an exception, so it counts
            // as a failed try and is retried.
            if (connection.getResponseCode() / 100 == 2) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    FileUtil.copy(in, out);
                }
                response.body = out.toByteArray();
                response.success = true;
            }
            connection.disconnect();
        } catch (Exception e) {
            LogUtils.error("HttpClient.request: ", e);
        }
        // Example: maxTries 3 from retryCount 0 tries at counts 0, 1 and 2. At 2 the test 2 < 2
        // fails and that last response is returned; a maxTries of 1 or less makes exactly one try.
        if (!response.success && retryCount < maxTries - 1) {
            return request(url, method, headers, body, maxTries, retryCount + 1);
        }
        return response;
    }

    /**
     * Writes the body of url to path, reporting the percent done through callback. size is the
     * expected length; 0 takes the answer's own length.
     */
    public boolean download(String path, String url, long size, StatusCallback callback, int maxTries, int retryCount) {
        try {
            HttpURLConnection connection = open(url, "GET", null);
            if (connection.getResponseCode() / 100 == 2) {
                // getContentLength gives -1 when the length is unknown; copy then reports no
                // progress, since total must be positive.
                long total = size > 0 ? size : connection.getContentLength();
                try (OutputStream out = new FileOutputStream(path)) {
                    // The connection's input stream is closed by copy itself.
                    copy(connection.getInputStream(), out, total, callback);
                }
                connection.disconnect();
                return true;
            }
            connection.disconnect();
        } catch (Exception e) {
            LogUtils.error("HttpClient.download: ", e);
        }
        // Each new try reopens path with FileOutputStream, which truncates whatever a failed try
        // wrote.
        if (retryCount < maxTries - 1) {
            return download(path, url, size, callback, maxTries, retryCount + 1);
        }
        return false;
    }

    public HttpURLConnection open(String url, String method, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * Copies in into out, reporting the percent of total done through callback.
     */
    public void copy(InputStream in, OutputStream out, long total, StatusCallback callback) throws Exception {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int percent = -1;
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Reports only when the whole percent changes, computed in long so done * 100
                // can't overflow int. percent starts at -1, so the first read always reports.
                // Example: total 100000 with 8192-byte reads gives 8, then 16.
                if (callback != null && total > 0 && done * 100 / total != percent) {
                    percent = (int) (done * 100 / total);
                    callback.onStatus(percent, done + "/" + total);
                }
            }
        }
    }
}
