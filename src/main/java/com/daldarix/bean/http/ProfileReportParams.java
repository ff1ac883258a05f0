/*
 * Report about a user: session, target userid and report text.
 */
package com.daldarix.bean.http;

public class ProfileReportParams {
    public String sessionid;
    public String userid;
    public String content;

}
