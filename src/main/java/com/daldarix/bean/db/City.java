/*
 * City type that only forwards name and pid to the superclass constructors.
 */
package com.daldarix.bean.db;

public class City extends CountryInfo {

    public City(String name, int pid) {
        super(name, pid);
    }

    public City() {
        super();
    }
}
