/*
 * One posted feeling: poster id, time, text, picture id, feeling id and its comments, Serializable
 * with a fixed version id.
 */
package com.daldarix.bean.result;

import java.io.Serializable;
import java.util.List;

public class FrankMoodItem implements Serializable {
    private static final long serialVersionUID = 5028384679831888135L;
    public String userid; // 发布者的用户id
    /**
     * 发布时间
     */
    public int posttime;

    /**
     * 内容
     */
    public String content;

    /**
     * 图片ID
     */
    public String picid;

    public String feelingid;

    public List<CommentMood> comments;

}
