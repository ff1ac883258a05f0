/*
 * Contract for a cancellable request whose execute call yields a Response.
 */
package com.baidu.wallet.core.restframework.c;

import com.baidu.wallet.core.restframework.http.f;

public interface Request extends f {
    Response execute() throws Exception;

    String getUrl();

    void cancel();
}
