/*
 * Password change request carrying the current password, the new one, and the session.
 */
package com.daldarix.bean.http;

public class UpdatePasswordParams {
	
	/**
	 * 登陆邮箱
	 */
	public String email;
	
	/**
	 * 登陆密码
	 */
	public String password;

	/**
	 * 新密码
	 */
	public String newpassword;
	
	/**
	 * 会话ID
	 */
	public String sessionid;
	

	/**
	 * The old password comes before newpassword; all four are Strings, so a swap still compiles.
	 */
	public UpdatePasswordParams(String email, String password, String newpassword,
			String sessionid) {
		super();
		this.email = email;
		this.password = password;
		this.newpassword = newpassword;
		this.sessionid = sessionid;
	}
	
	

}
