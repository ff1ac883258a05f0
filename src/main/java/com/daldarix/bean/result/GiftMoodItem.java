/*
 * One gift item; cost, update_time and num arrive as Strings, so parse them before arithmetic,
 * while buy_num is an int.
 */
package com.daldarix.bean.result;

import java.io.Serializable;

public class GiftMoodItem implements Serializable {
    private static final long serialVersionUID = -6813162477016670249L;
    public String itemid;
    public String name;
    public String scope;
    public String delivery;
    public String picid;
    public String desc_picid;
    public String short_desc_picid;
    public String desc;
    public String short_desc;
    public String cost;
    public int buy_num;
    public String update_time;
    public String num;
    public String extra;

}
