package com.daldarix.bean.result;

import java.util.List;

/**
 * 结果列表
 * 
 */
public class FrankMoodResult {

    /**
     * 个数
     */
    public int count;

    /**
     * 心情列表
     */
    public List<FrankMoodItem> feelings;

}
