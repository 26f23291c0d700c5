/*
 * Integer device-state codes: idle 0, scanning 1, scan finished 2, connected 3.
 */
package com.quamevan.hhc;

class HartStatus {
    /** 空闲状态 */
    public static final int OFFLINE = 0;
    /** 装置扫描中 */
    public static final int SCANNING = 1;
    /** 装置扫描完成 */
    public static final int SCAN_FINISHED = 2;
    /** 装置已连接上 */
    public static final int ONLINE = 3;

}
