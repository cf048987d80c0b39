package com.zalmevel.eoffice.util;

/**
 * The type of HandWritingActivity.curAction, which stays null.
 */
public class Action {
}
