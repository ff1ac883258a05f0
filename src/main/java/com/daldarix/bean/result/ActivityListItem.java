/*
 * One event in an event list, Serializable together with its participants. image0 to image4 give
 * five fixed image slots, and max_number and current_number are kept as separate counts.
 */
package com.daldarix.bean.result;

import java.io.Serializable;
import java.util.List;

public class ActivityListItem implements Serializable {
    private static final long serialVersionUID = 5768197488171019156L;
    public String eventid;
    public String status;
    public String title;
    public int cate;
    public String intro;
    public String scope;
    public int start_time;
    public int end_time;
    public String link;
    public String image0;
    public String image1;
    public String image2;
    public String image3;
    public String image4;
    public float cost;
    public int max_number;
    public int current_number;
    public int created_time;
    public int update_time;
    /**
     * Elements are Serializable too, so the whole item serializes.
     */
    public List<ActivityListItemParts> participants;

}
