/*
 * Pair of hooks: a retry check on a response, and a retry callback.
 */
package com.baidu.wallet.core.restframework.c;

import java.io.IOException;

public interface RetryHandler {
    boolean shouldRetry(Response response) throws IOException;

    void onRetry(Response response) throws IOException;
}
