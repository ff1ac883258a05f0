/*
 * District type that only forwards name and pid to the superclass constructors.
 */
package com.daldarix.bean.db;

public class District extends CountryInfo {

    public District(String name, int pid) {
        super(name, pid);
    }

    public District() {
        super();
    }
}
