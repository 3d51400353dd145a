/*
 * Empty marker type that NavigationDrawerFragment implements so it can pass itself to
 * NavigationAdapter.setListener.
 */
package com.drarimex.onesource.android;

public interface NavigationListener {

}
