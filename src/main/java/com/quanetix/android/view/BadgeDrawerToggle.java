package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The nav drawer toggle, able to show a badge (e.g. "1" for an app update) on its indicator.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

	private boolean badgeEnabled = false;
	private String badgeText = "";

	public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		setDrawerArrowDrawable(new BadgeArrow(activity));
	}

	public void setBadgeEnabled(boolean enabled) {
		this.badgeEnabled = enabled;
		getDrawerArrowDrawable().invalidateSelf();
	}

	public void setBadgeText(String text) {
		this.badgeText = text;
		getDrawerArrowDrawable().invalidateSelf();
	}

	/** The text the indicator shows in its badge; "" when the badge is off. */
	public String getBadgeText() {
		return badgeEnabled ? badgeText : "";
	}

	/** The drawer indicator with the badge drawn at its top right. */
	private class BadgeArrow extends DrawerArrowDrawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		BadgeArrow(Context c) {
			super(c);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			String text = getBadgeText();
			if (text.length() == 0) {
				return;
			}
			Rect b = getBounds();
			float r = b.width() / 4f;
			paint.setColor(Color.RED);
			canvas.drawCircle(b.right - r, b.top + r, r, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(r * 1.5f);
			canvas.drawText(text, b.right - r, b.top + r * 1.5f, paint);
		}
	}
}
