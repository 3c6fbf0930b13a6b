/*
 * Startup lifecycle stages that XLTest records in its static state field.
 */
package com.torrotro.xltest;

enum XlTestState {
    INITIAL,
    BOOTING,
    CHECKING_FOR_UPGRADES,
    UPGRADING,
    GENERATING_DEMODATA,
    RUNNING,
    SHUTTING_DOWN
}
