/*
 * Profile update payload that is also Serializable. Most attributes are int codes whose meanings
 * are not defined here, and any field left unset goes out as 0 or null. Because the fields are
 * public and there is no constructor, callers fill only what they need.
 */
package com.daldarix.bean.http;

import java.io.Serializable;

public class ProfileUpdateParams implements Serializable {
    /**
     * This fixed id keeps earlier serialized instances readable after compatible field changes;
     * change it only when old data must be rejected.
     */
    private static final long serialVersionUID = -4267215747941064822L;
    /**
     * 更新用ID
     */
    public String userid;
    public String sessionid;
    public String address;
    public String telephone;
    public String realname;
    /**
     * 昵称
     */
    public String nickname;

    /**
     * 头像
     */
    public String picid;

    /**
     * 性别
     */
    public int gender;

    /**
     * 性取向
     */
    public int sex_orien;

    public int weight;

    public int education;
    /**
     * 种族
     */
    public int race;

    /**
     * 生肖
     */
    public int shengxiao;

    /**
     * 恋爱状态
     */
    public int love_stat;

    /**
     * 身高
     */
    public int height;
    /**
     * 生日
     */
    public int birth;

    /**
     * 星座
     */
    public int constell;

    /**
     * 是否独生子女
     */
    public int only_child;

    /**
     * 体型
     */
    public int body_size;

    /**
     * 收入
     */
    public int income;

    /**
     * 户口所在地
     */
    public int province;
    /**
     * Hometown city, paired with province; city_now, province_now and district_now hold the
     * current location counterparts.
     */
    public int city;

    /**
     * 现在所在地
     */
    public int city_now;
    public int province_now;
    public int district;
    public int district_now;

    /**
     * 住房状态
     */
    public int house_stat;

    /**
     * 车状态
     */
    public int car_stat;

    /**
     * 抽烟喝酒状态
     */
    public int smoke_stat;
    public int drink_stat;

    /**
     * 个人自描述
     */
    public String tanbai;

    public int job;

    public int dating_status;
    public int tbb;
    public int status;

}
