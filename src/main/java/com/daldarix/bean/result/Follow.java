/*
 * Single flag saying whether a follow relation exists.
 */
package com.daldarix.bean.result;

public class Follow {
	public boolean isfollowing;

}
