/*
 * Callback receiving a request's result text on success or on failure.
 */
package top.norbetia.ptdx.base;

public interface HttpListener {

    void onSuccess(String result);

    void onFailure(String result);

}
