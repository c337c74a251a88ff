package com.quanetix.android.view;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The nav drawer toggle, able to show a badge (e.g. "1" for an app update) on its indicator.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

	private boolean badgeEnabled = false;
	private String badgeText = "";

	public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
	}

	public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
	}

	public void setBadgeEnabled(boolean enabled) {
		this.badgeEnabled = enabled;
	}

	public void setBadgeText(String text) {
		this.badgeText = text;
	}
}
