package com.quamevan.hhc;

/**
 * Plain holder for one DD menu entry. All fields are public and set directly.
 */
class DdMenuItem {

    /** DD菜单项ID */
    public int id;

    /** DD菜单项类型 */
    public int type;

    /** 菜单项名称 */
    public String label;

    /** 菜单项帮助信息 */
    public String help;

    /** 菜单项单位值 */
    public String unit;

    /** 菜单项数值 */
    public String value;

    /** 处理属性 */
    public int handling;
}
