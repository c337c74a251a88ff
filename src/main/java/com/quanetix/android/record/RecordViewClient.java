package com.quanetix.android.record;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * WebViewClient of the record and catalog web views. It reports to the handlers in the map:
 * new_rec (a link to another record, msg.obj = its url), new_section (a link to an anchor of the
 * page, msg.obj = the anchor; the page scrolls itself), navigation (any other link; the Message
 * data carries RecordView.BundleKey keys: BUY_ACTION for an "iap://" link, INTERNAL_WEB_LINK for a
 * host that UBUrl opens inside the app, WEB_LINK otherwise), loading_finished (msg.obj = the url).
 */
public class RecordViewClient extends WebViewClient {
	public enum CallbackType { new_rec, new_section, navigation, loading_finished }

	private final UBActivity activity;
	private final HashMap<CallbackType, Handler> callbackHandlerMap;

	public RecordViewClient(UBActivity activity, HashMap<CallbackType, Handler> callbackHandlerMap) {
		this.activity = activity;
		this.callbackHandlerMap = callbackHandlerMap;
	}

	private void send(CallbackType type, Object obj, Bundle data) {
		Handler h = callbackHandlerMap.get(type);
		if (h != null) {
			Message msg = h.obtainMessage(0, obj);
			if (data != null) {
				msg.setData(data);
			}
			h.sendMessage(msg);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		int hash = url.indexOf('#');
		if (hash >= 0 && url.substring(0, hash).equals(view.getUrl())) {
			send(CallbackType.new_section, url.substring(hash + 1), null);
			return false;
		}
		if (RecordUrl.isRecordUrl(url)) {
			send(CallbackType.new_rec, url, null);
			return true;
		}
		Bundle data = new Bundle();
		if (Billing.isBuyUrl(url)) {
			try {
				data.putParcelable(RecordView.BundleKey.BUY_ACTION.name(), new InAppAction(
						new JSONObject().put("type", "product"), Billing.getProductIdFromCatalogButton(url), "", null, false));
			} catch (JSONException e) {
				Log.e("UB_RecordViewClient", "buy link " + url + ": " + e);
				return true;
			}
		} else if (UBUrl.useInternalBrowser(activity, url)) {
			data.putString(RecordView.BundleKey.INTERNAL_WEB_LINK.name(), url);
		} else {
			data.putString(RecordView.BundleKey.WEB_LINK.name(), url);
		}
		send(CallbackType.navigation, null, data);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		send(CallbackType.loading_finished, url, null);
	}
}
