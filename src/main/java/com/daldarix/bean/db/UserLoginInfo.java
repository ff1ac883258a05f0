/*
 * Stored login record for one user, with uid marked unique. The constructor fills every field
 * except picid, which stays null until assigned directly.
 */
package com.daldarix.bean.db;

import com.orm.dsl.Unique;

public class UserLoginInfo {
	@Unique
	public int uid;
	public String email;
	public String sessionid;
	public String userid;
	public int gender;
	public String nickname;
	public String picid;
	public int tbb;

	public UserLoginInfo(int uid, String email, String sessionid,
			String userid, int gender, String nickname, int tbb) {
		this.uid = uid;
		this.email = email;
		this.sessionid = sessionid;
		this.userid = userid;
		this.gender = gender;
		this.nickname = nickname;
		this.tbb = tbb;
	}
}
