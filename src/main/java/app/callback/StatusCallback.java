/*
 * Single-method callback that receives a numeric status with its text.
 */
package app.callback;

public interface StatusCallback {
    void onStatus(int status, String statusText);
}
