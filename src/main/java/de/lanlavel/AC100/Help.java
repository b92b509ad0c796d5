/*
 * Shows one web page in a WebView whose title, address and zoom level come from static fields that
 * configure sets. onCreate reads those fields once when the activity starts, so configure has to
 * run before the activity is launched. The chrome client mirrors load progress in the window's
 * progress bar and title. The view client keeps followed links inside the same view and reports
 * load errors as a toast.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Help extends Activity {
	/**
	 * Static, so every instance shows whatever configure stored last; both strings stay null until
	 * configure runs.
	 */
	private static String title, url;
	private static boolean farZoom;

	public static void configure(String pageTitle, String pageUrl, boolean useFarZoom) {
		title = pageTitle;
		url = pageUrl;
		farZoom = useFarZoom;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature has to be requested before setContentView, because the window
		// rejects feature requests once content is set.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.help);
		final WebView wb = (WebView) findViewById(R.id.webview);
		WebSettings browserSettings = wb.getSettings();
		browserSettings.setSavePassword(false);
		browserSettings.setSaveFormData(false);
		browserSettings.setAllowFileAccess(false);
		browserSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		browserSettings.setAppCacheEnabled(false);
		browserSettings.setGeolocationEnabled(false);
		browserSettings.setLoadWithOverviewMode(true);
		browserSettings.setJavaScriptEnabled(true);
		browserSettings.setSupportZoom(true);
		browserSettings.setBuiltInZoomControls(true);
		browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		browserSettings.setDefaultZoom(farZoom ? WebSettings.ZoomDensity.FAR
				: WebSettings.ZoomDensity.MEDIUM);

		wb.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) { // Update
																		// the
																		// progress
																		// bar
																		// with
																		// page
																		// loading
																		// progress
				Help.this.setTitle("  " + title + " wird geladen");
				// The window progress bar runs from 0 to 10000, so the page's 0 to 100 is scaled
				// by 100: 42 becomes 4200, and 100 becomes 10000.
				Help.this.setProgress(progress * 100); // Make the bar disappear
														// after URL is loaded,
														// setting the progress
														// value below 100=0/100
				if (progress == 100)
					Help.this.setTitle(title);
			}
		});

		wb.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(Help.this,
						"Browser Error:" + description + ". Url:" + failingUrl,
						Toast.LENGTH_LONG).show();
			}

			// Loading every followed link in this same view and returning true keeps navigation
			// inside this activity.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});

		setTitle(title);
		wb.loadUrl(url); // Loads the referenced page
		wb.requestLayout();
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Any Throwable from finalize is swallowed, so pausing always completes.
			finalize();
		} catch (Throwable t) {
		}

	}

}
