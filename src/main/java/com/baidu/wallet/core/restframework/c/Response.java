/*
 * Contract for a received response: read the body as text, get the status, then close it.
 */
package com.baidu.wallet.core.restframework.c;

import com.baidu.wallet.core.restframework.http.HttpStatus;

import java.io.IOException;

public interface Response extends com.baidu.wallet.core.restframework.http.e {
    String readBody() throws IOException;

    HttpStatus getStatus() throws IOException;

    void close();
}
