/*
 * Lets a screen veto the back key: true means the press may proceed.
 */
package com.linecorp.toss.ui;

public interface BackPressAware {

    boolean allowBackPressed();

}
