/*
 * A nearby user's feeling with nickname, picture, gender and a location array.
 */
package com.daldarix.bean.result;

import java.io.Serializable;
import java.util.List;

public class FrankMoodNearMe implements Serializable {
    private static final long serialVersionUID = -2664803731348261519L;
    public String nickname;

    public String picid;

    public int gender;

    /**
     * The array length is not fixed here; check it before indexing.
     */
    public double loc[];

    public FrankMoodItem feeling;
    public List<CommentMood> comments;

}
