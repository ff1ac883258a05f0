/*
 * Query for several users' info; both lists start empty, never null, so callers can add ids and
 * field names directly.
 */
package com.daldarix.bean.http;

import java.util.ArrayList;
import java.util.List;

public class MessageFrindsInfoParams {
	public String sessionid;
	public List<String> fields = new ArrayList<String>();
	public List<String> userids;

	public MessageFrindsInfoParams() {
		userids = new ArrayList<String>();
	}
}
