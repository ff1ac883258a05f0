/*
 * Count plus the list of gift items.
 */
package com.daldarix.bean.result;

import java.util.List;

public class GiftListMoodResult {
    public int count;
    public List<GiftMoodItem> items;

}
