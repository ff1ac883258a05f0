/*
 * Holds a single token string taken from the response.
 */
package com.daldarix.bean.result;

/**
 * 七牛返回的token
 * 
 */
public class QiNiu {
    public String token;
}
