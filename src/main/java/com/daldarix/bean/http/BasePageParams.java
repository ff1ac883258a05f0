/*
 * Base paging request: a session id plus a start offset, with page size defaulting to ten.
 */
package com.daldarix.bean.http;

import com.daldarix.bean.Constant;

public class BasePageParams {
    /**
     * 会话ID
     */
    public String sessionid;

    /**
     * 分页开始
     */
    public int start;

    /**
     * 分页条数
     */
    public int count = Constant.PAGE_DEFAULT_COUNT;
}
