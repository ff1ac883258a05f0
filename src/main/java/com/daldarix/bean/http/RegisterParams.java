/*
 * Email and password pair sent to create an account.
 */
package com.daldarix.bean.http;

public class RegisterParams {
	
	/**
	 * 登陆邮箱
	 */
	public String email;
	
	/**
	 * 登陆密码
	 */
	public String password;

	/**
	 * Both arguments are Strings, so passing them in the wrong order still compiles.
	 */
	public RegisterParams( String email, String password) {
		super();
		this.email = email;
		this.password = password;
	}
	
	

}
