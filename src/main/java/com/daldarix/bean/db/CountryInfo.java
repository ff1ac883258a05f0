/*
 * Sugar ORM table row with an id, a name and an int pid. The static lookup passes any record type
 * and id straight to SugarRecord.findById.
 */
package com.daldarix.bean.db;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

/**
 * 省市区的基类, 数据来自wtb.db
 */
@Table
public class CountryInfo {
	private Long id;
	private String name;
	private int pid;

	public CountryInfo(String name, int pid) {
		this.name = name;
		this.pid = pid;
	}

	public CountryInfo() {
	}

	/**
	 * Unboxes the Long id to int.
	 */
	public int getId() {
		return id.intValue();
	}

	public String getName() {
		return name;
	}

	public static <T> T findById(Class<T> type, Integer id) {
		return SugarRecord.findById(type, id);
	}
}
