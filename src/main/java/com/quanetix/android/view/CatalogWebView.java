/*
 * Builds a catalog screen from the catalog_rl layout: a WebView with JavaScript and DOM storage
 * turned on, covered by a progress overlay while a page loads. Link events go to a
 * RecordViewClient subclass through a map of Handlers keyed by callback type, and only the
 * navigation handler acts: it either starts an in-app purchase through Billing or opens a web link
 * with UBUrl. Callers place the inflated layout from getView and pass back presses through
 * canGoBack and goBack.
 */
package com.quanetix.android.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

public class CatalogWebView {

	/**
	 * Root layout, inflated once in the constructor and returned unchanged by getView.
	 */
	private RelativeLayout rl;
	private final String TAG = "UB_CatalogWebView";
	/**
	 * WebView found inside rl; canGoBack and goBack act on its history.
	 */
	private WebView wv;

	public CatalogWebView(final UBActivity activity, String url) {
		Log.i("TTT","catalog WEBVIEW");
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated with a null parent, so the caller must attach the view returned by getView
		// itself.
		rl = (RelativeLayout) inflater.inflate(R.layout.catalog_rl, null);

		final RelativeLayout pbrl = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
		// The overlay starts visible so it covers the WebView before onPageStarted first fires.
		pbrl.setVisibility(View.VISIBLE);

		wv = (WebView) rl.findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);

		Log.i(TAG,"CatalogWebView(), url: " + url);
		// The first load is skipped when url is empty, leaving the WebView blank.
		if (!url.equalsIgnoreCase("") ) {
			wv.loadUrl(url);
		}

		// Handlers given to the RecordViewClient, keyed by callback type; the new_rec, new_section
		// and loading_finished handlers do nothing and return false.
		final HashMap<RecordViewClient.CallbackType, Handler> callbackHandlerMap = new HashMap<RecordViewClient.CallbackType, Handler>();
		Handler newRecHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		});
		callbackHandlerMap.put(RecordViewClient.CallbackType.new_rec, newRecHandler);

		callbackHandlerMap.put(RecordViewClient.CallbackType.new_section, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		}));

		callbackHandlerMap.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				// A BUY_ACTION parcel in the message data marks a purchase link; without one the
				// bundle is read for web links instead.
				final InAppAction iaa = bundle.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
				if (iaa != null) {
					// link to in APP PURCHASE!
					Log.i("jjj","iaa prod id: " + iaa.getProductId());
					String googleType = Billing.getGoogleTypeFromCache(iaa.getProductId());
					// A cached type is copied onto the action only when it is not empty, before
					// the store is launched.
					if (!googleType.equals("")) {
						iaa.setGoogleType(googleType);
					}
					Billing.launchGooglePlay(activity,iaa, new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							int resultCode = msg.arg1;
							Log.i(TAG,"resultCode = " + resultCode);
							String message = null;
							// Result codes 1, 2 and 3 each join the common fail text with their
							// own reason string; any other code leaves message null and shows no
							// dialog.
							if (resultCode == 1) {
								message = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_1);
							} else if (resultCode == 2) {
								message = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_2);
							} else if (resultCode == 3) {
								message = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_3);
							}
							if (message != null) {
								UBActivity.showMessageDialog(activity, message, new Handler(new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										// The handler given to the dialog finishes the hosting
										// activity.
										activity.finish();
										return false;
									}
								}));
							}
							return false;
						}
					}));
				} else {
					String weblink = bundle.getString(RecordView.BundleKey.WEB_LINK.name());
					String internalWebLink = bundle.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
					if (( weblink != null ) || (internalWebLink != null)) {
						// WEB_LINK takes priority when both keys are present; INTERNAL_WEB_LINK is
						// used only as a fallback, and nothing launches when both are null.
						if (weblink == null) {
							weblink = internalWebLink;
						}
						UBUrl.webLaunch(weblink, activity);
					}
				}
				return false;
			}
		}));

		callbackHandlerMap.put(RecordViewClient.CallbackType.loading_finished,
				new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						return false;
					}
				}));

		// Local class so the page hooks can reach pbrl: onPageStarted shows the overlay and
		// onPageFinished hides it again.
		class CatalogWebViewClient extends RecordViewClient {
			public CatalogWebViewClient(UBActivity activity, HashMap<RecordViewClient.CallbackType, Handler> callbackHandlerMap) {
				super(activity, callbackHandlerMap);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pbrl.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbrl.setVisibility(View.VISIBLE);
			}
		}

		wv.setWebViewClient(new CatalogWebViewClient(activity,callbackHandlerMap));
	}

	public boolean canGoBack(){
		return wv.canGoBack();
	}

	public void goBack() {
		wv.goBack();
	}

	public RelativeLayout getView() {
		return rl;
	}
}
