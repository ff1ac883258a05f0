/*
 * A list of events plus a count field returned with it.
 */
package com.daldarix.bean.result;

import java.util.List;

/**
 * 沙龙结果列表
 * 
 */
public class ActivityListResult {
    public List<ActivityListItem> events;
    public int count;
}
