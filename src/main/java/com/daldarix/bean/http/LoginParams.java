/*
 * Email and password pair sent to log a user in.
 */
package com.daldarix.bean.http;

public class LoginParams {
	
	/**
	 * 登陆邮箱
	 */
	public String email;
	
	/**
	 * 登陆密码
	 */
	public String password;

	public LoginParams(String email, String password) {
		super();
		this.email = email;
		this.password = password;
	}
	
	

}
