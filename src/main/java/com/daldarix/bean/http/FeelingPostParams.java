/*
 * Request body for posting a feeling with text and a picture id.
 */
package com.daldarix.bean.http;

public class FeelingPostParams {
    /**
     * 会话ID
     */
    public String sessionid;

    public String content;

    public String picid;

    public FeelingPostParams() {
        super();
    }

}
