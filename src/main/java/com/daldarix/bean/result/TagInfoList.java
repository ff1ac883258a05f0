/*
 * Plain holder for a list of tag strings in a public field.
 */
package com.daldarix.bean.result;

import java.util.List;

public class TagInfoList {
	public List<String> tags;
}
