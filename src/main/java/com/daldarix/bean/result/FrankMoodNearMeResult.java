/*
 * Count and list of nearby feelings returned together.
 */
package com.daldarix.bean.result;

import java.util.List;

public class FrankMoodNearMeResult {
    public int count;
    public List<FrankMoodNearMe> feelings;
}
