/*
 * Reports a landing-page request's result text, or its error code and message.
 */
package callback;

public interface LandingPageCallback {
    void onRequestSuccess(String result);

    void onRequestFailed(int errorCode, String message);
}
