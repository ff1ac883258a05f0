/*
 * One comment between two users: sender and receiver ids, nicknames and genders, plus post time,
 * text, comment id and avatar link.
 */
package com.daldarix.bean.result;

import java.io.Serializable;

public class CommentMood implements Serializable {

    private static final long serialVersionUID = 7728237558412727484L;
    public String from;

    public String to;

    public int posttime; // 发布时间

    public String content; // 评论内容

    public String commentid; // 评论ID

    public String photoUrl;// 头像链接
    public String from_nickname;
    public String to_nickname;
    public int from_gender;
    public int to_gender;

}
