package com.dorronor.common.utils;

/**
 * Result of an HttpUtils request. onBeforeAnimate runs first, on the caller's thread; then, on the
 * main thread, onSuccess with the api as given and the body for HTTP 200, else onErrorAnimate.
 */
public interface OnRequestSuccessCallback {
    void onSuccess(String url, String result);

    void onErrorAnimate();

    void onBeforeAnimate();
}
