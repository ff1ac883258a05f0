/*
 * Province type that only forwards name and pid to the superclass constructors.
 */
package com.daldarix.bean.db;

public class Provinces extends CountryInfo {

    public Provinces(String name, int pid) {
        super(name, pid);
    }

    public Provinces() {
        super();
    }

}
