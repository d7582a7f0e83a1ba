/*
 * Carries no data. Its type alone is the signal.
 */
package com.linecorp.toss.ui;

public class InitialLocalItemEvent {

}
