/*
 * One participant entry of an event: user id, message, gender, post time and nickname.
 */
package com.daldarix.bean.result;

import java.io.Serializable;

public class ActivityListItemParts implements Serializable{
    private static final long serialVersionUID = -7381110041677031106L;
    public String userid;
    public String message;
    public int gender;
    public int postime;
    public String NickName;

}
