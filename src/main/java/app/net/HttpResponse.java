/*
 * Result of one HttpClient.request: a success flag and the answer's bytes.
 */
package app.net;

public class HttpResponse {
    /**
     * True only when a 2xx answer was read; body then holds it, else it stays null.
     */
    public boolean success;

    public byte[] body;
}
