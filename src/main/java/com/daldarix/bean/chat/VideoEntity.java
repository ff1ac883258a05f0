/*
 * Plain holder for one video's id, file path, title, size and duration.
 */
package com.daldarix.bean.chat;

public class VideoEntity {

	public int ID;

	public String filePath;// 设备上视频的地址

	public String title;// 视频的名称

	public int size;

	public int duration;// 视频的时间长度

}
