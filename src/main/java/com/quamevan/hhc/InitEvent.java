/*
 * Two startup states that HhcApp.init posts as sticky EventBus events.
 */
package com.quamevan.hhc;

public class InitEvent {
    enum State {
        INITING,
        INIT_FINISH
    }
}
