/*
 * Paged feeling query for one user, adding userid to the inherited paging fields.
 */
package com.daldarix.bean.http;

public class FeelingFetchParams extends BasePageParams {
    /**
     * 用户ID
     */
    public String userid;

}
