/*
 * Custom permission names, each made of the application id and a permission suffix, for code that
 * must refer to them as strings.
 */
package com.zalmevel.eoffice;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.zalmevel.eoffice.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE="com.zalmevel.eoffice.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG="com.zalmevel.eoffice.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER="com.zalmevel.eoffice.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER="com.zalmevel.eoffice.permission.PUSH_WRITE_PROVIDER";
  }
}
