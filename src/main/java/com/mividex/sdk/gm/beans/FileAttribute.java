package com.mividex.sdk.gm.beans;

/**
 * A file of an application on the key, as getFileInfo reports it.
 */
public class FileAttribute {
    public String fileName;
    public int fileSize;
    public int readRights;
    public int writeRights;
}
