/*
 * getInstance creates one shared instance on its first call; the two public strings start empty
 * and can be written by anyone.
 */
package com.zalmevel.eoffice.bean;

public class Config {

    private static Config instance;

    public String huaweiToken = "";

    public String xiaomiRegId = "";

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }
}
