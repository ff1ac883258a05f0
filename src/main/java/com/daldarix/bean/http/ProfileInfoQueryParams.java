/*
 * Requests the named fields of one user's profile; fields starts as an empty list.
 */
package com.daldarix.bean.http;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfoQueryParams {
    /**
     * 传入用户ID
     */
    public String userid;

    public List<String> fields = new ArrayList<String>();

    public String sessionid;

}
