/*
 * Display model for one event with its comments; num and time are text, while price is a double.
 */
package com.daldarix.bean.result;

import java.util.List;

/**
 * 沙龙信息
 * 
 */
public class ActivityMood {
    public String id;
    public String Url;
    public String num;// 限制人数
    public String name;
    public String time;
    public String address;
    public double price;
    public List<CommentMood> commentList;
}
