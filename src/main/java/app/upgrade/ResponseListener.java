/*
 * Gets raw device bytes that arrive while ResponseDispatcher has no stage set.
 */
package app.upgrade;

public interface ResponseListener {
    void onResponse(byte[] response);
}
