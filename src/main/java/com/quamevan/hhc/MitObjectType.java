/*
 * Integer codes for menu entry types; MenuAdapter styles MENU, VAR, METHOD, BITVALUE and LOCAL_VAR
 * rows.
 */
package com.quamevan.hhc;

class MitObjectType {
    public static final int MENU = 0; /* 菜单 */
    public static final int VAR = 1; /* 变量 */
    public static final int COMMAND = 2; /* 命令 */
    public static final int METHOD = 3;
    public static final int BITVALUE = 6;
    public static final int LOCAL_VAR = 10;
}
