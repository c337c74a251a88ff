/*
 * Chooses whether a link opens in the app's own WebActivity or in an external viewer. A link stays
 * inside the app when its host equals, or is a subdomain of, a domain from a whitelist resource in
 * ResourceDB or of the default base URL's domain.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.resource.ResourceDB;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class UBUrl {

	private static String getDomainName(String url){
		URL aURL;
		try {
			aURL = new URL(url);
		} catch (MalformedURLException e) {
			// An unparsable URL yields an empty host, which hostMatches always rejects.
			return "";
		}
		return aURL.getHost();
	}

	private static boolean hostMatches(String host, String domain) {
		if (host == null || domain == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		domain = domain.trim().toLowerCase(Locale.US);
		if (domain.startsWith(".")) {
			domain = domain.substring(1);
		}
		if (host.length() == 0 || domain.length() == 0) {
			return false;
		}
		// Requires a dot boundary: domain "a.org" matches host "a.org" and "m.a.org" but not
		// "xa.org"; a leading dot in the domain, as in ".a.org", is stripped first.
		return host.equals(domain) || host.endsWith("." + domain);
	}

	public static boolean useInternalBrowser(Context c, String url) {
		String host = getDomainName(url);
		ResourceDB db = ResourceDB.getResourceDB(c);
		if(db != null) {
			ArrayList<Integer> resIds = new ArrayList<>();
			// Whitelist entries are resources of type "IWL"; each resource's extra field holds one
			// domain.
			db.getResIdsByTypeExtra("IWL", null, resIds);
			for(int i=0; i < resIds.size(); i++) {
				String extra = db.getResourceByID(c, resIds.get(i)).getExtra();
				if (hostMatches(host, extra))
					return true;
			}
		}
		String defaultDomain = getDomainName(PropsLoader.getDefaultBaseUrl());
		if (defaultDomain.toLowerCase(Locale.US).startsWith("www.")) {
			defaultDomain = defaultDomain.substring(4);
		}
		if (hostMatches(host, defaultDomain))  // default
			return true;

		return false;
	}


	public static void webLaunch(String url, Activity c) {

		boolean useInternal = UBUrl.useInternalBrowser(c, url);

		if (useInternal) {
			Intent i = new Intent();
			i.setClass(c, WebActivity.class);
			// Only the internal path fills in the "%id%" placeholder with the stored customer key;
			// external links are opened unchanged.
			String thisUrl = url.replace("%id%", PropsLoader.getProperties(c).getCustomerKey()); //parameterize Key

			i.putExtra(UBActivity.IntentExtraField.url.name(), thisUrl);
			c.startActivityForResult(i,0);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			try {
				intent.setData(Uri.parse(url));
			}
			catch (NullPointerException ex) {
				Log.e("ub", "webLaunch error: " + ex.toString());
				// Uri.parse throws on a null url, so this falls back to a fixed not-found page.
				intent.setData(Uri.parse("http://www.medapp.example/404"));
			}
			finally {
				try {
					// A missing handler is logged with the class names from the stack trace and
					// the link is not opened.
					c.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Log.e("ub", "webLaunch error: " + ex.toString());
					StackTraceElement stes[] = ex.getStackTrace();
					for (StackTraceElement ste : stes) {
						Log.e("ub", ste.getClassName());
					}
				}
			}
		}
	}
}
