/*
 * Order confirmation display data; price and usable tbb are Strings, and giftList starts as an
 * empty list, never null.
 */
package com.daldarix.bean.result;

import java.util.ArrayList;
import java.util.List;

public class SubmitOrderMood {
    // 拼接速递信息
    public String deliveryInfo;

    public String totalPrice;

    public String address;

    public String canUseTbb;

    public List<GiftMoodItem> giftList = new ArrayList<GiftMoodItem>();
}
