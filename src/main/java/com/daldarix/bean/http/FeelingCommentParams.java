/*
 * Request body for posting a comment on one feeling.
 */
package com.daldarix.bean.http;

public class FeelingCommentParams {
	
	/**
	 * 会话ID
	 */
	public String sessionid;

	/**
	 * 用户ID
	 */
	public String userid;
	/**
	 * 目标用户ID
	 */
	public String targetuid;
	
	/**
	 * 心情ID
	 */
	public String feelingid;
	
	/**
	 * 评论内容
	 */
	public String content;
	
	/**
	 * targetuid is not a constructor argument, so it stays null until set directly on the field.
	 */
	public FeelingCommentParams(String sessionid, String userid, String feelingid,
			String content) {
		super();
		this.sessionid = sessionid;
		this.userid = userid;
		this.feelingid = feelingid;
		this.content = content;
	}

}
