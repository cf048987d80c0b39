/*
 * Holds one mutable static server address, which starts as an empty string.
 */
package com.zalmevel.eoffice;

/**
 * 常量
 */
public class Constants {
    public static String serverAdd = "";

}
