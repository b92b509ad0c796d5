/*
 * Checks the Help activity opened from the main screen's menu: the page the WebView loads, the
 * title while the page is loading and after, and the toast shown on a load error. Help is built
 * from the intent that the menu click recorded. The WebChromeClient and WebViewClient it installed
 * are then called directly through the WebView shadow.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Help from the main screen's menu: the page, its title with the load progress, errors. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void menuOpensThePageAndTheTitleShowsTheProgress() {
		AC100 main = Robolectric.buildActivity(AC100.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menhil);
		Help help = Robolectric.buildActivity(Help.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = help.findViewById(R.id.webview);
		String url = "https://vendor.example/download/dokumentation/ZMSOnline/08.html";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Below 100 percent the title shows the loading text; at 100 it returns to the plain
		// title.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals("  ZMS Online Dokumentation wird geladen", help.getTitle().toString());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals("ZMS Online Dokumentation", help.getTitle().toString());
		// onReceivedError puts the error description and the URL into a toast.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
		assertEquals("Browser Error:host lookup. Url:" + url, ShadowToast.getTextOfLatestToast());
	}
}
