/*
 * Runs a button-driven client screen that sends bookings, server list calls, device switching and
 * other requests. Each time the screen resumes, it posts startupRunnable, which picks the layout
 * for the profile type and loads the color model and up to eight key-map pages, from the server or
 * from local files. It can also load orders and send a login. A click goes through
 * buttonClickListener, then tryInputs for dialogs and barcode scans, then handleButton.
 * handleButton expands the button text with buildDisplayText into requestString and dispatches on
 * the command's first character. Background tasks and other threads reach the UI through
 * messageHandler, keyed by msg.arg1. Most state is static and shared, every server exchange is
 * wrapped in BsmConnection.acquireLock and releaseLock, and posting to the UI is allowed only
 * while resumed is true.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.codec.FormatUtil;
import app.weltaria.ColorPalette;
import app.weltaria.ExtendedMessage;
import app.weltaria.FixedBlock;
import app.weltaria.WeltaRia;

/**
 * Externe Daten einlesen und anzeigen
 * 
 */
public class AC100 extends Activity implements OnInitListener {

	/**
	 * Loaded in onStart by appState.load. Its profileType (101, 102 or 115) decides layout, extra
	 * buttons, login handling and the icons shown.
	 */
	public static ProfileData appState; // Profile settings
	/**
	 * tryInputs resets both counters and counts each ?B scan token in barcodeRequests;
	 * onActivityResult counts each accepted scan in barcodeReceived. A button runs only when the
	 * two are equal and every dialog is answered.
	 */
	public static int barcodeRequests;
	public static int barcodeReceived;
	/**
	 * Designed screen density 
	 */
	public static DisplayMetrics displayMetrics = new DisplayMetrics();

	public static View mainLayout;		// in main.xml: Whole application

	private static LinearLayout imageLayout;	// in main.xml: buttons top
	private static ImageView mailImage;		// in main.xml: click mail
	private static ImageView versionImage;	// in main.xml: profile type logo
	private static ImageView onlineImage;		// in main.xml: offline/online
	private static ImageView gpsImage;		// in main.xml: gps
	private static ImageView busyImage;		// in main.xml: busy state and page
	private static ImageView logoImage;		// in main.xml: start page
	private static View gpsDrawView;		// in main.xml: gps drawing

	private static StatusView statusView;
	private static RueckmeldungView feedbackView;
	private LinearLayout buttonLayout;
	public static View memberView;
	public static View activeView;
	public static View currentView;
	private static ListView memberList;
	private static RadioButton forOthersRadio;
	private static RadioButton togetherRadio;

	/**
	 * currentPage indexes keyMaps. previousPage is the page that rebuildButtons last drew, so a
	 * difference between them means the buttons must be rebuilt. pageCount is the number of usable
	 * pages.
	 */
	private static int currentPage;
	private static int previousPage;
	private static int pageCount;
	private static MemberAdapter memberAdapter;

	private static View selectedButton;

	// Store connection status for icons 
	public static int gpsStatusImage;
	public static int satelliteCount;
	/**
	 * Each last* value caches the resource or state last shown, so updateIcons only sets an image
	 * when it changes. The value -1 forces a redraw; onCreate and onResume reset the caches to -1.
	 */
	private static int lastSatelliteCount = -1;
	private static int lastButtonId = -1;
	private static int busyState;
	private static int lastConnState = -1;
	private static int lastMailImage = -1;
	private static int lastBusyImage = -1;
	private static int lastVersionImage = -1;
	private static int lastGpsImage = -1;

	// Store touch position values 
	static float touchDownX, touchDownY;
	/**
	 * Event time of the last page change. touchListener ignores moves that come within
	 * animationTime of it, so one drag does not skip through pages while the animation runs.
	 */
	private static long lastTouchTime = 0L;

	private static Activity activityContext; // Accessible to use Dialog
	public static boolean gpsWaiting;

	private static boolean busy;		// wait for responses/Requests
	/**
	 * Set before another screen of this app is started, so onPause and onStop keep the server
	 * connection. It is cleared again in onStart and onResume.
	 */
	private static boolean suppressRefresh; /// don't do logout, when next activity started. refresh on return
	/**
	 * Static, so the update check in startupRunnable runs only while this flag is still false.
	 */
	private static boolean updateChecked; /// update check done

	// Time control for actions
	private static long animationTime = 400L;

	public static LocationManager locationManager; // From OS
	private static Intent gpsIntent;	// Start gps reporting

	// OS Network Connectivity change
	private static NetworkReceiver networkMonitor;	// BroadcastReceiver from OS
	public static boolean gpsActive; // Position service running

	private static int lastPageIndex; // Store last page selected; used in initial display
	/**
	 * Step used when the busy icon scrolls pages for profile 101. It flips at the first and last
	 * page, so repeated clicks bounce back and forth through the pages.
	 */
	private static int scrollDirection = 1;
	public static boolean gpsEnabled; // remember gps provider state

	private static String pendingMessage = null;

	/**
	 * One key map per page, indexes 0 to 7, all created in onCreate. The current page's key map is
	 * also held in currentKeyMap.
	 */
	public static WeltaRia[] keyMaps = new WeltaRia[8];
	public static WeltaRia currentKeyMap;
	public static FixedBlock session;
	public static ColorPalette colorModel;
	private static DmsmRequest modbus;

	/**
	 * blankSpacer and the per-page suffixes go into every key-map request and must come back
	 * unchanged. In startupRunnable, a suffix whose first character is a space or lower ends the
	 * page scan, but page 0 is always tried.
	 */
	public static String blankSpacer = "  ";
	public static String[] keySuffixes = { "    ", "    ", "    ",
										"    ", "    ", "    ", "    ", "    " };
	public static byte loginStatus = 1;
	private static boolean keyMapLoaded = false; // Knopfbelegung geladen;
	private static boolean firstKeyMapOk = false;
	private static boolean blankPage = false;
	private static boolean colorModelLoaded = false; // Farbmodell geladen;
	private static boolean colorFileOk = false;
	private static boolean pendingRestart; // Restart after settings or profile
	public static boolean ordersLoaded = false; // Orders loaded;
	public static int orderCount = 0;

	static String profileName;	// Profile saved in ac100.conf
	public static String savedProfile;	// Profile in use, prefix of local files
	private static String companyCode;

	/**
	 * Set from the order list or the member list. updateMemberSelection overwrites it with the
	 * last member it reads.
	 */
	private static RecordSet selectedRecord; // Current Selection
	public static ArrayList<RecordSet> orders;
	private static ArrayList<RecordSet> memberRecords;

	public static boolean hasMemberSelection = false; // User has selected member;
	public static boolean memberForOthers = false; // true => Input valid only for selected member;
	/**
	 * Number of rows in bookingPayloads. BookingTask sends one booking per row, each with that
	 * row's identifier bytes.
	 */
	private static int memberSlots = 0; // number of ids to book for
	private static byte[][] bookingPayloads; // Id array for booking
	private static int buttonCount = 0; // number of buttons on current page
	/**
	 * Index of the button whose request is running. Message code 9 increments it and copies that
	 * slot into scratch slot 18, and openHelpForPage uses it for the help title.
	 */
	public static int currentRequestId = 97;
	/**
	 * Set by buildDisplayText to the output offset where $K inserted the identifier, or -1 when
	 * there is none. BookingTask passes it to sendBooking together with each payload.
	 */
	public static int keyIndex = -1; // Position of $K in request string

	private static int memberSelectMode = 0;

	public static String requestString; // Aktueller Request String

	// Variablennamen für $V
	private static String[] variableNames;
	private static String[] variableValues;
	private static int variableCount;
	/**
	 * Four slots allocated in onResume. Input dialogs fill them by order of appearance, and
	 * buildDisplayText reads them back in the same order through valueIndex.
	 */
	private static String[] dialogValues; // Current dialog inputs
	/**
	 * Sized 19 × 8, indexed by commands.length × page + button. Holds the last dialog text for
	 * each button and is persisted under "vdiaLastText" + index.
	 */
	private static String[] savedFields; // Last dialog input per page and button

	private static int inputCount; // Number of dialogs in one button
	private static int inputsAnswered; // Number of dialogs answered

	public static byte scanType;
	public static int scanMinLength;
	public static int scanButtonId;
	public static String scannedCode;
	public static String scanPrompt;
	public static String lastMessage; // Letzte Rückmeldung

	/**
	 * gpsSamples is replaced with an empty list when startGps finds that the time window in
	 * gpsSampleWindow has changed.
	 */
	private static ArrayList<GpsSample> gpsSamples;
	private static long gpsSampleWindow;
	public static GnssStatus gpsStatus;
	public static int timeToFirstFix; // ms, set by PositionService
	public static int gpsState; // LocationProvider state 0/1/2, set by PositionService
	public static Sensor orientationSensor;
	public static SensorManager sensorManager;
	/**
	 * Sensor timestamp in nanoseconds before which orientation events are ignored.
	 */
	public static long nextSensorTime;
	public static boolean showGpsOverlay;
	public static float compassHeading;
	private static Vibrator vibrator;
	/**
	 * Persisted as "savedWarning0" in onPause and read back in onStart.
	 */
	public static boolean[] warningShown = new boolean[1];
	/**
	 * Up to 20 status cells, filled with a single blank in onCreate. statusKind selects the panel
	 * style: ServerStatusTask sets 1 to 5, and 5 is also used for offline and error states.
	 */
	private static String[] statusValues = new String[20];
	private static String[] statusLabels = new String[20];
	private static int statusCount;
	private static int statusKind;
	public static float pitch;
	public static float roll;

	public static Context appContext;
	private static TextToSpeech ttsEngine; // Audio output

	private static byte[] memberSelected; // Flag which member selected
	private static int selectedMemberCount = 0; // number of member selected;
	private static int memberCount = 0; // number of member displayed

	/**
	 * resumed becomes true at the end of startupRunnable's layout step and false in onPause,
	 * onStop and onDestroy; postMessage, postRefresh and several handler cases do nothing without
	 * it. awaitingResume is set in onPostResume, and message code 9 re-queues itself until it is
	 * set.
	 */
	private static boolean resumed; 	// delay posting beyond onPause
	private static boolean awaitingResume;
	/**
	 * mailPending is set by mailPollRunnable and picks the mail icon. mailPollScheduled stops the
	 * poll from being queued twice.
	 */
	public static boolean mailPending; 		// Mail to be downloaded
	private static boolean mailPollScheduled;
	/**
	 * Chooses the request form in sendLogin, where ' ' and 'a' select the short form. After each
	 * login it is set back to 'a' or ' '.
	 */
	public static char pendingAction;

	public static String installDate;
	public static String serverDate;

	/**
	 * Color filters that applyButtonStyle puts on a button background, chosen by the button's
	 * command letter.
	 */
	private static LightingColorFilter filterZ = new LightingColorFilter(-2039584, -16769024);
	private static LightingColorFilter filterH = new LightingColorFilter(-2039584, -12574720);
	private static LightingColorFilter filterG = new LightingColorFilter(-2039584, -14680064);
	private static LightingColorFilter filterM = new LightingColorFilter(-2039584, -16768992);
	private static LightingColorFilter filterD = new LightingColorFilter(-2039584, -14671872);
	private static LightingColorFilter filterV = new LightingColorFilter(-2039584, -16777184);
	private static LightingColorFilter filterA = new LightingColorFilter(-2039584, -16773096);
	private static LightingColorFilter filterP = new LightingColorFilter(-2039584, -12566512);

	/**
	 * First eight bytes of ac100.conf; it stands in for the device identifier in onStart when that
	 * identifier is not valid.
	 */
	private long configId; // Identifier saved in ac100.conf
	private DeviceIdentifier deviceId;
	private int loginResult;
	private OfflineBooking offlineBooking;
	/**
	 * True while an input dialog or barcode scan is pending. onConfigurationChanged then skips the
	 * base handling, and the value is persisted across pauses.
	 */
	private boolean noOrientSensor = false; // Just keep first orientation

	/**
	 * Load color model, key maps, orders and start login on resume
	 */
	private Runnable startupRunnable = new Runnable() {
		// Posted 50 ms after onResume. The order matters: choose the view, then network and
		// offline bookings, key maps, color model, orders, login, update check, mail poll and
		// sensors. Server calls run directly on the UI thread, which onCreate permits through
		// StrictMode.
		@Override
		public void run() {
			// Profile types 102 and 115 use the scrollable view
			if (appState.profileType != 102 && appState.profileType != 115) {
				// Other profile types show their keys in the enterbuttons layout and hide the
				// scroll view.
				buttonLayout = (LinearLayout) findViewById(R.id.enterbuttons);
				buttonLayout.setVisibility(View.VISIBLE);
				activeView = buttonLayout;
				findViewById(R.id.mainScroll).setVisibility(View.GONE);
			} else {
				View scrollView = findViewById(R.id.mainScroll);
				scrollView.setVisibility(View.VISIBLE);
				activeView = scrollView;
				buttonLayout = (LinearLayout) findViewById(R.id.buttons);
				buttonLayout.setVisibility(View.VISIBLE);
				View enterButtons = findViewById(R.id.enterbuttons);
				enterButtons.setVisibility(View.GONE);
				enterButtons.invalidate();
			}
			// currentView records which of activeView and memberView is on screen;
			// buttonClickListener compares the two to toggle the member list.
			currentView = activeView;
			currentView.invalidate();

			memberView.setVisibility(View.GONE);
			mainLayout.postInvalidate();
			resumed = true;
			// A message that arrived while paused, through message code 14 or 99 or runDmsl, is
			// shown now at double duration.
			if (pendingMessage != null) {
				showFeedback('s', pendingMessage, appState.feedbackDuration * 2L);
				updateIcons(0);
				pendingMessage = null;
			} else {
				feedbackView.clear();
			}

			// isConnected refreshes NetworkReceiver.connected before it is read. Connection state
			// 2 is the connected state throughout this class, and any other state with a network
			// present asks sendZmsRequest to connect.
			if (DeviceIdentifier.valid) {
				networkMonitor.isConnected();
				if (DeviceIdentifier.valid) {
					if (NetworkReceiver.connected) {
						if (BsmConnection.connectionState != 2)
							networkMonitor.sendZmsRequest();
					} else {
						statusValues[0] = "Offline";
						statusLabels[0] = "Aktueller Status";
						statusKind = 5;
					}
				}
			}

			// Rebuilds bookingPayloads from the current member selection before any booking or
			// status request uses it.
			updateMemberSelection();
			if (BsmConnection.connectionState == 2) {
				// Buffered offline bookings are sent while holding the connection lock, before the
				// status refresh, so the status reflects them.
				if (offlineBooking.hasOfflineBuffer()) {
					showFeedback('s', "Offline Buchungen werden gesendet",
							appState.feedbackDuration);
					BsmConnection.acquireLock();
					offlineBooking.sendOfflineBookings();
					BsmConnection.releaseLock();
				}
				// gpsWaiting makes ServerStatusTask post a GPS start after its next successful
				// status read.
				if (!gpsActive && appState.gpsMode == 1 && !updateChecked && gpsEnabled)
					gpsWaiting = true;

				refreshStatus(); // Status Panel online
			}

			busy = false;
			// Loading from the server happens only after a restart from settings or profile
			// (pendingRestart) and with a live connection; otherwise the local files are used.
			if (pageCount == 0 || !keyMapLoaded) {
				if (BsmConnection.connectionState == 2 && pendingRestart) {
					// Restart after profile or settings, load color model and key maps
					if (!colorModelLoaded) {
						colorModelLoaded = loadColorModel(appState.colorModelName);
						if (colorModelLoaded) {
							colorFileOk = saveColorFile();
						}
					}
					if (!keyMapLoaded) {
						// pageCount starts at 1 and becomes i + 1 after each page that loads.
						// Example: if the suffixes of pages 1 and 2 are non-blank and page 3's is
						// blank, pages 0, 1 and 2 are requested and pageCount ends at 3 when all
						// three load. A failed page does not stop the loop, but keyMapLoaded holds
						// the result of the last attempt.
						pageCount = 1;
						for (int i = 0; i < 8; i++) {
							if (i == 0 || keySuffixes[i].charAt(0) > ' ') {
								keyMapLoaded = loadKeyMap(i);
								if (keyMapLoaded) {
									firstKeyMapOk = saveKeyMap(i);
									pageCount = i + 1;
								}
							} else {
								break;
							}
						}

						// The saved page is kept only if it still exists under the new page count.
						if (lastPageIndex < pageCount)
							currentPage = lastPageIndex;
						else
							currentPage = 0;
						currentKeyMap = keyMaps[currentPage];

						// Persists the page count, so an offline start later knows how many page
						// files to read.
						if (pageCount != appState.keyPageCount) {
							appState.keyPageCount = pageCount;
							appState.save(appState.profileName, appState.profileType);
						}
					}
				}

				// Fallback to the local page files, one for each page in keyPageCount. blankPage
				// forces a rebuild further down.
				if (!keyMapLoaded || pageCount == 0) {
					for (int i = 0; i < appState.keyPageCount; i++) {
						firstKeyMapOk = loadKeyMapFile(i);
					}
					blankPage = true;
					currentPage = 0;
					currentKeyMap = keyMaps[currentPage];
					pageCount = appState.keyPageCount;
				}
			}

			// Without a color model from the server, the file saved earlier for this profile is
			// used.
			if (!colorModelLoaded)
				colorFileOk = loadColorFile();

			if (appState.profileType == 115) {
				// The company number in base 62, four characters wide; it is the key for the order
				// and member list requests.
				companyCode = FormatUtil.toBase62(appState.company, 4);
				if ((orders == null || !ordersLoaded) && BsmConnection.connectionState == 2)
					loadOrders();
			}
			// The page is chosen again here because the load branches above may have changed
			// currentPage.
			if (lastPageIndex < pageCount)
				currentPage = lastPageIndex;
			else
				currentPage = 0;

			currentKeyMap = keyMaps[currentPage];
			if (blankPage)
				rebuildButtons();

			// When not connected, no status task will run, so the panel and the icons are
			// refreshed here.
			if (BsmConnection.connectionState != 2) {
				postRefresh();
				postMessage(0);
			}

			if (BsmConnection.connectionState == 2) {
				// Login rules: profile 101 logs in only after a restart with pending action 'u'.
				// Profile 102 logs in when loginResult is 2 or after a restart with a pending
				// action, using 'a' when none is set. Profile 115 also needs a company set in the
				// settings.
				switch (appState.profileType) {
				case 101:
					if (pendingRestart && pendingAction == 'u') {
						sendLogin();
						pendingAction = ' ';
					}
					break;
				case 102:
					if (loginResult == 2 || (pendingRestart && pendingAction > ' ')) {
						if (pendingAction == ' ')
							pendingAction = 'a';
						sendLogin();
						pendingAction = ' ';
					}
					break;
				case 115:
					if (appState.company == 0) {
						showToast("bitte erst mit 'Menue->Einstellungen' die Firma angeben");
					} else {
						if (pendingRestart && (pendingAction > ' ' || loginResult == 2)) {
							sendLogin();
							pendingAction = ' ';
						}
					}
					break;
				}
			}

			if (BsmConnection.connectionState == 2 && NetworkReceiver.connected && !updateChecked) {
				// Both dates are kept in serverDate and installDate and shown in the toast and the
				// info dialog.
				boolean updateAvailable = isUpdateAvailable();
				updateChecked = true;

				if (updateAvailable) {
					showToast("Neue Version vom " + serverDate + " " + installDate
							+ " verf\u00fcgbar, bitte Update aufrufen");
				}
			}

			// Cleared here, so a later resume without settings or profile changes takes the local
			// path.
			pendingRestart = false;

			// mailPollScheduled keeps the mail poll from being queued twice.
			if (!mailPollScheduled)
				mailPollScheduled = mailImage.post(mailPollRunnable);

			// onPause unregisters the orientation listener, so it is registered again when GPS is
			// still running.
			if (gpsActive)
				registerSensors();
		}
	};

	/**
	 * Sets the header icons from shared state. iconState 0 shows the page or member state, 1 busy,
	 * 2 sending and 3 receiving. Every image is compared with its cached resource first, so
	 * repeated calls redraw nothing. The connection, mail and busy icons are skipped while
	 * imageLayout is null.
	 */
	public static void updateIcons(int iconState) {
		busyState = iconState;
		int newStatus;

		if (imageLayout != null) {
			// Status of connected offline
			int state = BsmConnection.connectionState;
			if (state != lastConnState) {
				// State 2 shows connected, a network without server connection shows online, and
				// no network shows offline.
				if (state == 2)
					newStatus = R.drawable.connected256;
				else if (NetworkReceiver.connected)
					newStatus = R.drawable.online256;
				else
					newStatus = R.drawable.offline256;
				onlineImage.setImageResource(newStatus);
				onlineImage.invalidate();
				lastConnState = BsmConnection.connectionState;
			}

			// Mail pending
			if (!mailPending)
				newStatus = R.drawable.st_idle;
			else
				newStatus = R.drawable.mailget;
			if (newStatus != lastMailImage) {
				mailImage.setImageResource(newStatus);
				mailImage.invalidate();
				lastMailImage = newStatus;
			}

			// Member, busy, page
			switch (busyState) {
			case 0:
				// With two or more pages, the id of st_1 plus currentPage is used, so the icon
				// shows the page number. With one page, profile 115 shows the member state: none
				// selected, selected for others, or selected to book together.
				if (pageCount <= 1) {
					if (appState.profileType == 115) {
						if (hasMemberSelection) {
							if (memberForOthers)
								newStatus = R.drawable.mitarbeiter_r;
							else
								newStatus = R.drawable.mitarbeiter_sel;
						} else
							newStatus = R.drawable.mitarbeiter;
					} else
						newStatus = R.drawable.st_idle;
				} else
					newStatus = R.drawable.st_1 + currentPage;
				break;
			case 1:
				newStatus = R.drawable.st_busy;
				break;
			case 2:
				newStatus = R.drawable.st_sending;
				break;
			case 3:
				newStatus = R.drawable.st_receive;
				break;
			default:
				newStatus = 0;
				break;
			}
			// lastBusyImage caches the busy/page icon of busyImage.
			if (newStatus != lastBusyImage) {
				busyImage.setImageResource(newStatus);
				busyImage.invalidate();
				lastBusyImage = newStatus;
			}
		}

		// Header Logo
		switch (appState.profileType) {
		case 102:
			newStatus = R.drawable.zmsfree;
			break;
		case 101:
			newStatus = R.drawable.zmsenterprise;
			break;
		case 115:
			newStatus = R.drawable.zmsbusiness;
			break;
		default:
			newStatus = 0;
			break;
		}
		// lastVersionImage caches the header logo of versionImage.
		if (newStatus != lastVersionImage) {
			versionImage.setImageResource(newStatus);
			versionImage.invalidate();
			lastVersionImage = newStatus;
		}

		// In gpsMode 1 the GPS icon shows on or acquiring, and the drawing view is visible only
		// while the position service runs. With no samples yet, the overlay is switched off.
		if (appState.gpsMode == 1) {
			if (gpsActive)
				newStatus = R.drawable.stat_sys_gps_on;
			else
				newStatus = R.drawable.stat_sys_gps_acquiring;

			// lastGpsImage caches the GPS icon resource.
			if (newStatus != lastGpsImage) {
				gpsImage.invalidate();
				gpsImage.setImageResource(newStatus);
				gpsImage.setVisibility(View.VISIBLE);
			}

			if (!gpsActive) {
				gpsDrawView.setVisibility(View.GONE);
				gpsDrawView.invalidate();
			} else {
				gpsDrawView.setVisibility(View.VISIBLE);
				gpsDrawView.invalidate();

				if (gpsSamples == null || gpsSamples.size() == 0) {
					showGpsOverlay = false;
				}
			}
			lastSatelliteCount = satelliteCount;
			lastGpsImage = newStatus;
		} else {
			gpsImage.setVisibility(View.GONE);
			gpsDrawView.setVisibility(View.GONE);
			gpsDrawView.invalidate();
			gpsImage.invalidate();
		}
	}

	/**
	 * Type 0 marks the selected button and uses the selected background with no filter. Each known
	 * letter adds its color filter to the normal background, and 'a' uses a different filter for
	 * profile 101. Unknown letters keep the plain background. Every path sets the same padding.
	 */
	private void applyButtonStyle(View button, char type) {
		button.setBackgroundResource(R.drawable.btn_default_normal);
		if (type != 0)
			switch (type) {
			case 'a':
				if (appState.profileType != 101)
					button.getBackground().setColorFilter(filterA);
				else
					button.getBackground().setColorFilter(filterG);
				break;
			case 'm':
				button.getBackground().setColorFilter(filterM);
				break;
			case 'g':
			case 'k':
				button.getBackground().setColorFilter(filterG);
				break;
			case 'z':
				button.getBackground().setColorFilter(filterZ);
				break;
			case 'h':
				button.getBackground().setColorFilter(filterH);
				break;
			case 'p':
				button.getBackground().setColorFilter(filterP);
				break;
			case 'v':
			case 'l':
				button.getBackground().setColorFilter(filterV);
				break;
			case 'd':
				button.getBackground().setColorFilter(filterD);
				break;
			default:
				// Unknown type keeps the default background
				button.setPadding(5, 1, 5, 11);
				return;
			}
		else
			button.setBackgroundResource(R.drawable.btn_default_selected);
		button.setPadding(5, 1, 5, 11);
	}

	/** 
	 * Handle page swipe on button view and header, only for profile type 101
	 */
	public OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (appState.profileType != 101)
				return false;

			// Bottom edge of the header area in the same raw screen coordinates as the touch.
			float y = imageLayout.getBottom() + statusView.getBottom();
			int action = event.getAction();
			float touchX = event.getRawX();
			float touchY = event.getRawY();
			// Touches below the header are passed on
			boolean inHeader = !(touchY > y);
			// The return value is inHeader, so header touches are consumed and touches on the
			// button area are passed on. A page change consumes the touch even lower down.
			boolean directionProcessed = false;
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = touchX;
				touchDownY = touchY;
				lastTouchTime = 0;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				// Ignore touches while the page animation runs
				if (event.getEventTime() - lastTouchTime < animationTime) {
					touchDownX = touchX;
					return false;
				}

				// Short tap in the header: left or right half selects the page
				if (touchY < y && event.getEventTime() - event.getDownTime() < 150) {
					if (touchX > displayMetrics.widthPixels / 2) {
						if (currentPage < pageCount - 1)
							currentPage++;
					} else {
						if (currentPage > 0)
							currentPage--;
					}
					directionProcessed = true;
				}

				if (!directionProcessed) {
					// diff is the start x minus the current x, and more than 30 pixels either way
					// turns one page. Example: down at 400 and move to 350 gives diff 50, which
					// moves to the next page; 400 to 460 moves back one page.
					float diff = touchDownX - touchX;
					if (diff > 30 || diff < -30) {
						if (diff > 0)
							if (currentPage < pageCount - 1)
								currentPage += 1;
						if (diff < 0)
							if (currentPage > 0)
								currentPage -= 1;
					}
				}
				// After a change, the start point moves to the current touch, so a continued drag
				// can turn another page once animationTime has passed.
				if (currentPage != previousPage) {
					touchDownX = touchX;
					touchDownY = touchY;

					currentKeyMap = keyMaps[currentPage];
					lastTouchTime = event.getEventTime();
					postMessage(0);
					rebuildButtons();
					return true;
				}
				break;
			default:
			}
			return inHeader;
		}
	};

	/** 
	 * Handle button OnLongClick 
	 */
	public OnLongClickListener longClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Order buttons have ids from 2000 upward. Their long click shows fields 1 to 4 and
			// then field 0 of that order. Returning false leaves the long click unconsumed.
			int id = v.getId();

			// Buttons fuer auftrag
			if (id >= 2000 && id < 2000 + orderCount) {
				RecordSet record = orders.get(id - 2000);
				showToast(record.fields[1].trim()
						+ " " + record.fields[2].trim()
						+ " " + record.fields[3].trim()
						+ " " + record.fields[4].trim()
						+ " " + record.fields[0].trim());
			}
			if (id == R.id.maingpsdrawview || id == R.id.maingpsimg) {
				showGpsStatus();
			}

			return false;
		}
	};

	/** 
	 * Handle member selection
	 */
	private final AdapterView.OnItemClickListener memberItemClickListener = new 
		AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View selected, int position,
					long selectedId) {
			// If only one, deselect all others
			if (memberForOthers) {
				for (int i = 0; i < memberCount; i++) {
					if (i != position)
						memberSelected[i] = 0;
				}
			}

			if (memberSelected[position] == 1) {
				memberSelected[position] = 0;
			} else
				memberSelected[position] = 1;

			// The count is rebuilt from the flags each time, and hasMemberSelection follows it.
			selectedMemberCount = 0;
			for (int i = 0; i < memberCount; i++) {
				if (memberSelected[i] == 1) {
					selectedMemberCount++;
				}
			}

			if (selectedMemberCount > 0)
				hasMemberSelection = true;
			else 
				hasMemberSelection = false;
			memberAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Handle toggle booking for others / booking together
	 */
	public android.view.View.OnClickListener modeClickListener = 
		new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mainMaFuerbuchen:
				memberForOthers = true;
				break;
			case R.id.mainMaMitbuchen:
				memberForOthers = false;
				break;
			}
			// Switching to "for others" clears selected rows from the top until one remains.
			// Example: rows 0, 2 and 5 selected gives count 3; row 0 is cleared (2), then row 2
			// (1), and row 5 stays.
			if (memberForOthers) {
				if (selectedMemberCount > 1) {
					showToast("Bei buchen f\u00fcr anderen Mitarbeiter nur ein Mitarbeiter selektierbar");
					for (int i = 0; i < memberCount; i++) {
						if (memberSelected[i] == 1) {
							memberSelected[i] = 0;
							selectedMemberCount--;
							if (selectedMemberCount == 1)
								break;
						}
					}
					memberAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Handle user command click, button select or header images
	 */
	public android.view.View.OnClickListener buttonClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ids 0 to 18 are key-map slots, 1000 and up are fixed entry buttons of profile 102,
			// 2000 and up are order buttons of profile 115, and other ids are header or layout
			// views.
			feedbackView.clear();
			int id = v.getId();

			// Fixed buttons of profile type 102 become a booking on slot 18
			if (id >= 1000 && id < 1000 + appState.entryCount) {
				id -= 1000;
				String pre = id < 10 ? "0" : "";
				String variable = pre + id;
				currentKeyMap.commands[18] = "z";
				currentKeyMap.captions[18] = appState.entries[id];
				currentKeyMap.texts[18] = "W$F$K   $t" + variable
						+ "                                                                     :";
				id = 18;
			}

			// Order button pressed
			if (id >= 2000 && id < 2000 + orderCount) {
				int orderIndex = id - 2000;
				// Clicking an order selects it and shows it in the selected style, restoring the
				// previous selection's style. Clicking the selected order again clears the
				// selection. lastButtonId keeps the highlight across rebuilds.
				if (selectedButton != null) {
					applyButtonStyle(selectedButton, 'a');
					selectedButton.invalidate();
				}
				if (selectedButton != v) {
					applyButtonStyle(v, (char) 0);
					selectedButton = v;
					selectedRecord = orders.get(orderIndex);
					lastButtonId = id;
				} else {
					selectedButton = null;
					selectedRecord = null;
					lastButtonId = -1;
				}
			}

			if (id >= 0 && id <= 18) {
				char r = currentKeyMap.commands[id].charAt(0);
				// Every command except 'z' and 'u' needs the server connection, and so does 'z'
				// when its text starts with 'C'.
				if ((r != 'z' && r != 'u' || (r == 'z' && currentKeyMap.texts[id].charAt(0) == 'C'))
						&& BsmConnection.connectionState != 2) {
					showFeedback('f', "Die Funktion ist nur online m\u00f6glich", appState.feedbackDuration);
					return;
				}

				// Command 'b' starts a type 'A' scan with no length rule. handleButton runs later
				// from onActivityResult once the scan arrives.
				if (r == 'b' && memberSelectMode == 0) {
					suppressRefresh = true;
					scanButtonId = id;
					currentRequestId = id;
					scanPrompt = "Bitte die DBAR Identifikations Nummer einscannen";
					scanType = 'A';
					scanMinLength = 0;
					inputCount = inputsAnswered = 0;
					showToast(scanPrompt);
					noOrientSensor = true;
					new BarcodeScanner(scanType, scanMinLength, scanPrompt, activityContext).startScan();
					return;
				}

				// tryInputs returns true when dialogs or scans are pending; their callbacks run
				// the button once the last answer is in.
				if (tryInputs(id)) // First try input fields
					return;

				// handleButton returns a follow-up button index plus 1, or 0. The follow-up gets
				// its own input dialogs before it runs.
				id = handleButton(id) - 1;
				if (id >= 0 && !tryInputs(id))
					handleButton(id);
			} else {
				switch (id) {
				case R.id.busy:
				case R.id.mainmaview: // Scroll Page
					// For profile 101, clicking the busy icon steps one page. The direction
					// reverses at each end: with 3 pages, clicks go 0, 1, 2, 1, 0, 1 and so on.
					if (appState.profileType == 101) {
						if (previousPage == pageCount - 1)
							scrollDirection = -1;
						if (previousPage == 0)
							scrollDirection = 1;
						currentPage += scrollDirection;

						if (currentPage >= pageCount)
							currentPage = pageCount - 1;
						if (currentPage < 0)
							currentPage = 0;

						if (currentPage != previousPage) {
							currentKeyMap = keyMaps[currentPage];
							postMessage(0);
							rebuildButtons();
						}
					}

					// Switch between buttons and member view
					if (appState.profileType == 115) {
						// Profile 115 toggles between the key buttons and the member list. Coming
						// back from the list recomputes the booking payloads and refreshes the
						// status for the new selection.
						if (currentView == activeView) { // change to member view
							activeView.setVisibility(View.GONE);
							currentView = memberView;
							memberView.setVisibility(View.VISIBLE);
							showMembers();
							return;
						}

						updateMemberSelection();
						refreshStatus(); // Status Panel online
						memberView.setVisibility(View.GONE);
						currentView = activeView;
						activeView.setVisibility(View.VISIBLE);
						postMessage(0);
						break;
					}
					return;
				case R.id.version:
				case R.id.logo:
				case R.id.online:
					refreshStatus(); // Status Panel online
					return;
				case R.id.mailimg:
					openMail();
					return;
				case R.id.maingpsdrawview:
					if (showGpsOverlay)
						showGpsOverlay = false;
					else
						showGpsOverlay = true;
					gpsDrawView.invalidate();
					return;
				case R.id.maingpsimg:
					if (gpsActive) {
						stopGps();
						postMessage(0);
						return;
					}
					startGps();
					return;
				case R.id.rueckmeldung: // Clicked on feedback line
					feedbackView.clear();
					return;
				default:
					// Any other view retries the server request while no key map is loaded. It
					// rebuilds only when the page is still blank.
					if (!keyMapLoaded && networkMonitor.isConnected()) {
						networkMonitor.sendZmsRequest();
					}
					if (blankPage) {
						break;
					}
					return;
				}
				rebuildButtons();
			}
		}
	};

	/**
	 * Handle switch calls 'dmsm' to the modbus
	 */
	private void handleDmsmCall(int buttonId) {
		// Collects each quoted parameter as the index after its opening quote and its length, up
		// to 8. Five are expected: address, function 's', mode, input "DIx" or "DOx", and output
		// "DOx". Example: 'A1','s','t05','DI3','DO2' gives address "A1", a read on device 3 with
		// function 10, a 5 second delay, and output device 2.
		int[] funcParmIndex = new int[8];
		int[] funcParmLength = new int[8];
		int parmCount = 0;
		boolean onText = false; // Text Delimiter found 
		char[] inp = currentKeyMap.texts[buttonId].toCharArray();
		for (int i = 0; i < inp.length; i++) {
			if (inp[i] == '\'') {
				if (onText) {
					onText = false;
					funcParmLength[parmCount] = i - funcParmIndex[parmCount];
					parmCount++;
				} else {
					onText = true;
					funcParmIndex[parmCount] = i + 1; // skip '
				}
			}
		}
		modbus.address = currentKeyMap.texts[buttonId].substring(funcParmIndex[0],
				funcParmIndex[0] + funcParmLength[0]);
		char func = inp[funcParmIndex[1]];
		char parm = inp[funcParmIndex[2]];
		if (func != 's') {
			showFeedback('f', "Funktion in DMSM Aufruf falsch:" + func, appState.feedbackDuration);
			return;
		}
		if (parmCount != 5) {
			showFeedback('f', "Anzahl Parameter bei DMSM Typ s ungleich 5:" + parmCount, appState.feedbackDuration);
			return;
		}
		int net = funcParmIndex[3];
		if (inp[net] != 'D') {
			showFeedback('f', "4.Parm DIx oder DOx erlaubt:" + inp[net] + inp[net + 1] + inp[net + 2],
					appState.feedbackDuration);
			return;
		}
		// Default delay, used only by the push-button modes when they give no two-digit delay.
		byte delay = 10;
		// "DI" reads with function 10 and anything else with 11. The device digit becomes 0 to 9
		// by subtracting 48 from the character code.
		if (inp[net + 1] == 'I')
			modbus.function = 10;
		else 
			modbus.function = 11;
		modbus.device = (byte) (inp[net + 2] - 48); // device 0 - device 9
		modbus.count = 1;
		modbus.start = 0;

		int socketIndex = funcParmIndex[4];
		if (inp[socketIndex] != 'D' || inp[socketIndex + 1] != 'O') {
			showFeedback('f', "5.Parm nur DOx erlaubt:" + inp[socketIndex] + inp[socketIndex + 1]
					+ inp[socketIndex + 2], appState.feedbackDuration);
			return;
		}
		byte socket = (byte) (inp[socketIndex + 2] - 48);

		// read current state
		if (modbus.execute() != 0) {
			showFeedback('f', "DMSM Fehler:" + modbus.errorText, appState.feedbackDuration);
			return;
		}
		String destination = currentKeyMap.captions[buttonId].trim();
		String valueString;	// current state
		String resultString;	// state after switching
		String buttonText;
		switch (parm) {
		case 'T':
		case 't': {
			// Push button, optional two digit delay
			if (funcParmLength[2] == 3) {
				int d = funcParmIndex[2] + 1;
				delay = (byte) ((inp[d] - 48) * 10 + (inp[d + 1] - 48));
			}
			int active = parm == 'T' ? 1 : 0;
			if (modbus.inputs[0] == active) {
				valueString = destination + " ist schon aktiv";
				resultString = destination + " ist bet\u00e4tigt";
			} else {
				valueString = destination + " ist nicht aktiv";
				resultString = destination + " ist aktiviert";
			}
			modbus.outputs[0] = active;
			buttonText = "Taster aktivieren";
			break;
		}
		case 'o':
		case 'z': {
			// 'z' treats input 1 as closed and 'o' treats input 0 as closed. The output is set to
			// the opposite of the current state, so the confirmation offers opening when closed
			// and closing when open.
			int closed = parm == 'z' ? 1 : 0;
			int open = parm == 'z' ? 0 : 1;
			if (modbus.inputs[0] == closed) {
				valueString = destination + " ist geschlossen";
				resultString = destination + " ist ge\u00f6ffnet";
				modbus.outputs[0] = open;
				buttonText = "\u00d6ffnen";
			} else {
				valueString = destination + " ist ge\u00f6ffnet";
				resultString = destination + " ist geschlossen";
				modbus.outputs[0] = closed;
				buttonText = "Schlie\u00dfen";
			}
			delay = 0;
			break;
		}
		default: {
			// 'e' treats 1 as on, and any other mode letter treats 0 as on. The output again
			// toggles the current state.
			int on = parm == 'e' ? 1 : 0;
			int off = parm == 'e' ? 0 : 1;
			if (modbus.inputs[0] == on) {
				valueString = destination + " ist eingeschaltet";
				resultString = destination + " ist ausgeschaltet";
				modbus.outputs[0] = off;
				buttonText = "Ausschalten";
			} else {
				valueString = destination + " ist ausgeschaltet";
				resultString = destination + " ist eingeschaltet";
				modbus.outputs[0] = on;
				buttonText = "Einschalten";
			}
			delay = 0;
			break;
		}
		}
		// write new state
		modbus.function = 20;
		modbus.start = 1;
		modbus.device = socket;
		modbus.delay = delay;
		modbus.count = 1;

		postMessage(0);
		confirmAction(valueString, buttonText, resultString, buttonId);
	}

	/**
	 * Handle status, server or local
	 */
	public static void updateStatusPanel() {
		// Kind 5 shows only the first cell, and a single cell is also spoken.
		StatusView.clearCells(statusKind);
		if (statusKind == 5)
			statusCount = 1;
		for (int i = 0; i < statusCount; i++)
			if (statusValues[i] != null)
				StatusView.drawCell('l', statusValues[i].trim(), statusLabels[i].trim());
		statusView.invalidate();

		if (statusCount == 1)
			speak(statusValues[0]);
	}

	/* 
	 * Messages from other threads, handled on the main thread
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 selects the action: 1 icons, 3 status refresh, 4 to 6 open screens, 7 and 8
			// status panel, 9 follow-up request, 10 and 11 GPS start and error, 12 and 13 GPS
			// redraw, 14 and 99 messages.
			switch (msg.arg1) {
			case 1:
				if (resumed)
					updateIcons(msg.arg2);
				return;
			case 3:
				refreshStatus();
				return;
			case 4: // Start correction window
				openBookingCorrection((String) msg.obj);
				return;
			case 5: // Start help
				openHelpForPage((String) msg.obj);
				return;
			case 6: // Start maps
				openMap((String) msg.obj);
				return;
			case 7: // Update StatusBar
				if (resumed)
					updateStatusPanel();
				return;
			case 8: // Update StatusBar
				if (resumed) {
					statusCount = 1;
					statusKind = msg.arg2;
					statusValues[0] = (String) msg.obj;
					if (statusKind == 5)
						statusLabels[0] = "Fehlermeldung";
					else
						statusLabels[0] = "Statusmeldung";
					updateStatusPanel();
					postMessage(0);
				}
				return;
			case 9:
				// Wait until the activity is resumed
				if (!awaitingResume) {
					Message msg2 = Message.obtain();
					msg2.arg1 = msg.arg1;
					msg2.arg2 = msg.arg2;
					msg2.obj = msg.obj;
					messageHandler.sendMessageDelayed(msg2, 50);
					return;
				}
				lastMessage = (String) msg.obj;

				int btnid = 0;
				// Runs the next slot through scratch slot 18. Example: currentRequestId 4 becomes
				// 5, and slot 5's caption, text and follow-up are copied into slot 18. arg2 gives
				// the command letter.
				currentRequestId++;
				currentKeyMap.captions[18] = currentKeyMap.captions[currentRequestId];
				currentKeyMap.texts[18] = currentKeyMap.texts[currentRequestId];
				currentKeyMap.followUps[18] = currentKeyMap.followUps[currentRequestId];

				switch (msg.arg2) {
				case 'd':
					currentKeyMap.commands[18] = "d";
					btnid = handleButton(18);
					break;
				case 'h':
					currentKeyMap.commands[18] = "h";
					btnid = handleButton(18);
					break;
				case 'r':
					currentKeyMap.commands[18] = "r";
					if (tryInputs(18)) // First try input fields
						return;
					btnid = handleButton(18);
					break;
				case 'z':
					currentKeyMap.commands[18] = "z";
					// Bookings need both helpers, and this path can run before they exist.
					if (offlineBooking == null)
						offlineBooking = new OfflineBooking(appContext);
					if (deviceId == null) {
						deviceId = new DeviceIdentifier(appContext);
					}
					btnid = handleButton(18);
					break;
				}

				// Run follow up button
				if (btnid != 0) {
					handleButton(btnid - 1);
				}
				return;
			case 10:
				startGps();
				return;
			case 11:
				gpsActive = false;
				gpsWaiting = false;
				if (resumed) {
					showError("Position Service", (String) msg.obj);
				}
				updateIcons(0);
				return;
			case 12:
			case 13:
				if (resumed) {
					gpsDrawView.invalidate();
					updateIcons(0);
					if (msg.obj != null)
						speak((String) msg.obj);
				}
				return;
			case 14:
				if (resumed) {
					showFeedback('s', (String) msg.obj, appState.feedbackDuration * 2L);
					updateIcons(0);
					return;
				}
				// Kept while paused and shown by startupRunnable on the next resume.
				pendingMessage = (String) msg.obj;
				return;
			case 99:  // Error handling 
				if (resumed) {
					showAlert("dmsl Fehler", (String) msg.obj);
					updateIcons(0);
					return;
				}
				pendingMessage = (String) msg.obj;
				return;
			default:
				return;
			}
		}
	};

	/**
	 * Sensor listener for device orientation to show gps view in same direction as user
	 */
	private final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.timestamp > nextSensorTime) {
				// Only every 200 mSec
				nextSensorTime = event.timestamp + 200000000L;

				float newValue = Math.round(event.values[0]);
				pitch = Math.round(event.values[1]);
				roll = Math.round(event.values[2]);

				if (compassHeading != newValue) {
					compassHeading = newValue; // Degrees North
					gpsDrawView.invalidate();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Text input dialog for a ?'prompt' field, optional %Xnn prefix gives input type and length
	 */
	private void showInputDialog(String prompt, final int buttonIndex, final int valueIndex) {
		Context context = appContext;
		final EditText input = new EditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		InputFilter[] filters = new InputFilter[1];
		// A prompt of the form %Xnn text sets the input type from X and the maximum length from
		// nn. Example: "%H05Menge" gives a plain number field limited to 5 characters with prompt
		// "Menge". The prompt must be longer than 4 characters.
		if (prompt.charAt(0) == '%' && prompt.length() > 4) {
			switch (prompt.charAt(1)) {
			case 'T':
				input.setInputType(32);
				break;
			case 'X':
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case 'D':
				input.setInputType(16);
				break;
			case 'E':
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case 'F':
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case 'G':
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				break;
			case 'H':
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			default:
				break;
			}
			int maxLength = FormatUtil.parseIntOrZero(prompt.substring(2, 4));
			if (maxLength > 0) {
				filters[0] = new InputFilter.LengthFilter(maxLength);
				input.setFilters(filters);
			}
			prompt = prompt.substring(4);
		} else {
			input.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		// One saved text per page and button. Example: with 19 command slots per page, page 2
		// button 4 uses index 19 × 2 + 4 = 42. The last text entered is shown as the starting
		// value.
		final int savedIndex = currentKeyMap.commands.length * currentPage + buttonIndex;
		if (savedFields[savedIndex] != null) {
			input.setText(savedFields[savedIndex]);
		}
		input.requestFocus();
		builder.setTitle(currentKeyMap.captions[buttonIndex]);
		builder.setMessage(prompt);
		builder.setView(input);
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The answer is stored by dialog order in dialogValues and also remembered for
				// this button.
				dialogValues[valueIndex] = input.getText().toString().trim();
				savedFields[savedIndex] = dialogValues[valueIndex];
				dialog.cancel();
				// inputsAnswered counts answered dialogs here. The button only runs after the last
				// dialog and the last scan, whichever comes first.
				inputsAnswered++;
				// Run the button when all dialogs and scans are done
				if (inputsAnswered == inputCount && barcodeRequests == barcodeReceived) {
					int next = handleButton(buttonIndex);
					if (next != 0) {
						next--;
						if (tryInputs(next))
							return;
						handleButton(next);
					}
				}
			}
		});
		// Cancelling does not count as an answer, so the button never runs for this round of
		// inputs.
		builder.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		// The dialog is skipped silently when the window token is no longer valid.
		try {
			alert.show();
		} catch (android.view.WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Popup alert
	 * @param title
	 * @param message
	 */
	public static void showAlert(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

		builder.setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setCancelable(false);
		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch (android.view.WindowManager.BadTokenException e) {
		}
		// Alerts are also spoken and vibrate for one second.
		speak(message);
		vibrator.vibrate(1000);
	}

	private void updateMemberSelection() {
		// With no member selected, one booking is sent with the device's own identifier. "For
		// others" sends one booking with the selected member's identifier. Booking together sends
		// the device's own identifier first and then one per selected member, so 2 selected
		// members give 3 slots.
		if (!hasMemberSelection) {
			memberSlots = 1;
			bookingPayloads = new byte[memberSlots][8];
			bookingPayloads[0] = DeviceIdentifier.idBytes;
		} else {
			if (memberForOthers) {
				memberSlots = 1;
				bookingPayloads = new byte[memberSlots][8];
				for (int i = 0; i < memberCount; i++) {
					if (memberSelected[i] == 1) {
						selectedRecord = memberRecords.get(i);
						// Field 2 holds the member's identifier as 16 hex characters, which become
						// the 8 payload bytes.
						bookingPayloads[0] = FormatUtil.hexToBytes(selectedRecord.fields[2], 16);
						return;
					}
				}
			} else {
				memberSlots = selectedMemberCount + 1;
				bookingPayloads = new byte[memberSlots][8];
				bookingPayloads[0] = DeviceIdentifier.idBytes; // Selbstbuchen immer erste position

				int p = 1;
				for (int i = 0; i < memberCount; i++) {
					if (memberSelected[i] == 1) {
						selectedRecord = memberRecords.get(i);
						bookingPayloads[p] = FormatUtil.hexToBytes(selectedRecord.fields[2], 16);
						p++;
					}
				}
			}
		}
	}

	/**
	 * Zeige Rueckmeldung im 'Infobereich' zusätzlich mit Sprachausgabe
	 * @param message
	 */
	private static void showFeedback(char action, String message, long duration) {
		// feedbackView is null before onCreate sets it; the message is still spoken.
		if (feedbackView != null) {
			feedbackView.show(action, message, duration);
		}
		speak(message);
	}

	/**
	 * Zeige Fehlermeldung
	 * @param headline
	 * @param message
	 */
	public static void showError(String headline, String message) {
		showFeedback('f', headline + " :" + message, 2 * appState.feedbackDuration);
		vibrator.vibrate(1000);
	}

	/**
	 * Compare install date with server file date, return true if server version is newer
	 */
	private boolean isUpdateAvailable() {
		// The install time is the modification time of the installed package file, and the server
		// time is the Last-Modified header of the download. A failure on either side leaves 0,
		// which reports no update.
		long installDateInt = 0;
		PackageManager pm = appContext.getPackageManager();
		try {
			String path = pm.getApplicationInfo("de.lanlavel.AC100", 0).sourceDir;
			installDateInt = new File(path).lastModified();
		} catch (PackageManager.NameNotFoundException e) {
		}

		long serverDateInt = 0;
		URL url;
		try {
			url = new URL("https://vendor.example/download/software/AC100.apk");
			URLConnection connection = url.openConnection();
			serverDateInt = connection.getLastModified();
		} catch (IOException e) {
		}

		serverDate = FormatUtil.formatDateTime(serverDateInt);
		installDate = FormatUtil.formatDateTime(installDateInt);
		return (installDateInt > 0 
				&& serverDateInt > 0 
				&& installDateInt < serverDateInt);
	}

	/**
	 * Read identifier and profile name from ac100.conf
	 */
	private void loadConfig() {
		// Layout of ac100.conf: an 8-byte identifier first, then the profile name in the rest of
		// the 80 bytes. A missing file keeps identifier 0 and the name "default". savedProfile is
		// set from the result in every case.
		byte[] b = new byte[80];
		int r;
		FileInputStream fis;
		ByteBuffer in = ByteBuffer.allocate(80);
		configId = 0;
		profileName = "default";
		try {
			fis = openFileInput("ac100.conf");
			r = fis.read(b);
			in.put(b);
			in.flip();

			configId = in.getLong();
			if (r > 8) 
				profileName = new String(b, 8, r - 8).trim();
			fis.close();
		} catch (IOException e) {
		}

		savedProfile = profileName;
	}

	/**
	 * @return Status Positionerfassung
	 */
	public static ArrayList<GpsSample> getGpsSamples() {
		return gpsSamples;
	}

	/**
	 * Show update web page
	 */
	private void openUpdate() {
		if (isUpdateAvailable()) {
			Uri uri = Uri.parse("https://vendor.example/download/software/AC100.apk");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else {
			showError("Update", "AC100 ist aktuell");
		}
	}

	/** 
	 * send command directly to Modbus, response on feedback line
	 * @param command
	 */
	private void sendModbusCommand(String command) {
		// Executes the write that handleDmsmCall prepared, and shows the expected new state as the
		// message.
		if (modbus.execute() != 0) {
			showFeedback('f', "Modbus fehler:" + modbus.errorText, appState.feedbackDuration);
			return;
		}
		showFeedback('m', command, appState.feedbackDuration);
		postMessage(0);
	}

	/**
	 * @return current request string
	 */
	public static String getRequestString() {
		return requestString;
	}

	private boolean loadColorModel(String modelName) {
		boolean colorModelOk = true;

		// The request key is name "std", variant "  " and the model name, sent under the
		// connection lock. On failure that key becomes the error text and is shown for 10 seconds.
		colorModel.requestName = "std     ";
		colorModel.requestVariant = "  ";
		colorModel.requestModel = modelName;
		BsmConnection.acquireLock();
		int r = colorModel.exchange(4, 1);
		BsmConnection.releaseLock();
		if (r == 0) {
			applyColors();
		} else {
			colorModel.errorMessage = colorModel.requestName + colorModel.requestVariant + colorModel.requestModel;
			showFeedback('f', "Fehler beim lesen Farbmodell" + colorModel.errorMessage, 10000);
			colorModelOk = false;
		}
		postMessage(0);

		return colorModelOk;
	}

	private boolean loadColorFile() {
		FileInputStream fis;
		// Reads the bytes saved by saveColorFile into the response buffer and parses them with
		// readFields, just as after a server exchange.
		String filename = savedProfile + ".x1";
		try {
			colorModel.responseBuffer.clear();
			fis = openFileInput(filename);
			fis.read(colorModel.responseBuffer.array(), 0, colorModel.responseBuffer.limit());
			fis.close();
		} catch (IOException e) {
			showFeedback('f', "Farbmodell '" + filename + "' noch nicht vorhanden", appState.feedbackDuration);
			return false;
		}

		colorModel.readFields();
		applyColors();
		return true;
	}

	/**
	 * Copies the model's colors into the static ColorPalette. Palette entry i is stored at index i
	 * + 1, which leaves index 0 untouched.
	 */
	private void applyColors() {
		short[] c = colorModel.primaryRgb;
		ColorPalette.primaryColor = Color.argb(255, c[0], c[1], c[2]);
		c = colorModel.secondaryRgb;
		ColorPalette.secondaryColor = Color.argb(255, c[0], c[1], c[2]);
		c = colorModel.accentRgb;
		ColorPalette.accentColor = Color.argb(255, c[0], c[1], c[2]);
		c = colorModel.highlightRgb;
		ColorPalette.highlightColor = Color.argb(255, c[0], c[1], c[2]);
		c = colorModel.shadowRgb;
		ColorPalette.shadowColor = Color.argb(255, c[0], c[1], c[2]);

		// Palette entries start at index 1
		for (int i = 0; i < colorModel.paletteRgb.length; i++) {
			ColorPalette.paletteColors[i + 1] = Color.argb(255, colorModel.paletteRgb[i][0],
					colorModel.paletteRgb[i][1], colorModel.paletteRgb[i][2]);
		}
	}

	private static void speak(String message) {
		// QUEUE_ADD queues messages after each other. Nothing is spoken when speech is off or the
		// engine has not been created.
		if (message != null)
			if (appState.speechEnabled == 1)
				if (ttsEngine != null) {
					ttsEngine.speak(message, TextToSpeech.QUEUE_ADD, null);
				}
	}

	/**
	 * Store identifier and profile name
	 */
	private void saveConfig() {
		// Mirrors loadConfig: the identifier goes at offset 0 and the name at offset 8. After
		// flip, the limit is the written length, so "default" gives 8 + 7 = 15 bytes.
		FileOutputStream fos;
		ByteBuffer out = ByteBuffer.allocate(80);
		try {
			fos = openFileOutput("ac100.conf", MODE_PRIVATE);
			out.putLong(0, configId);
			out.position(8);
			if (profileName != null)
				out.put(profileName.getBytes());
			out.flip();
			fos.write(out.array(), 0, out.limit());
			fos.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Start booking correction activity
	 * @param param date as dd.mm.yyyy or yyyymmdd
	 */
	public static void openBookingCorrection(String param) {
		Intent in = new Intent(appContext, BuchKorr.class);
		// A dotted date dd.mm.yyyy is reordered to yyyymmdd from characters 6 to 9, 3 to 4 and 0
		// to 1. A value without a dot is used as given.
		if (param.contains(".")) {
			BuchKorr.currentDate = param.substring(6, 10) + param.substring(3, 5) + param.substring(0, 2);
		} else {
			BuchKorr.currentDate = param;
		}
		suppressRefresh = true; // Return need refresh
		appContext.startActivity(in);
	}

	/**
	 * Save color model to file
	 */
	private boolean saveColorFile() {
		FileOutputStream fos;
		String filename = savedProfile + ".x1";
		try {
			fos = openFileOutput(filename, MODE_PRIVATE);
			fos.write(colorModel.responseBuffer.array(), 0, colorModel.responseBuffer.limit());
			fos.close();
		} catch (IOException e) {
			showFeedback('f', "Error Saving :" + filename + " " + e, appState.feedbackDuration);
			return false;
		}
		return true;
	}

	/*
	 * Replace variables $x and inputs ?'..' / ?B..' of a button text, result in requestString
	 */
	public static int buildDisplayText(int buttonId) {
		char[] out = new char[4 + 4096];
		char cmd = currentKeyMap.commands[buttonId].charAt(0);
		char[] text = currentKeyMap.texts[buttonId].toCharArray();
		keyIndex = -1;
		int p1 = 0;
		int p = 0;
		int valueIndex = 0; // Next dialog value
		while (p1 < text.length) {
			if (text[p1] == '$') {
				p1++;
				String sExtra;
				char[] cExtra;
				switch (text[p1]) {
				case '1':
					cExtra = currentKeyMap.texts[buttonId + 1].trim().toCharArray();
					break;
				case '2':
					cExtra = currentKeyMap.texts[buttonId + 2].trim().toCharArray();
					break;
				case '3':
					cExtra = currentKeyMap.texts[buttonId + 3].trim().toCharArray();
					break;
				case '4':
					cExtra = currentKeyMap.texts[buttonId + 4].trim().toCharArray();
					break;
				case 'F': // Fixe gespeicherte Tasten beschreibung
					cExtra = currentKeyMap.fixedText.toCharArray();
					break;
				// Dates come from todayYmd: $J is characters 0 to 3, $M is 4 to 5, $T is 6 to 7,
				// $m is 0 to 5 and $d is the full string.
				case 'J': // year 4
					cExtra = FormatUtil.todayYmd().substring(0, 4).toCharArray();
					break;
				case 'K': // Identifier, remember location
					cExtra = DeviceIdentifier.idChars;
					keyIndex = p;
					break;
				case 'M': // Monat 2
					cExtra = FormatUtil.todayYmd().substring(4, 6).toCharArray();
					break;
				// $P takes characters 4 to 11 of the personnel number, $f takes 0 to 3 and $p
				// takes all of it. A missing number becomes twelve zeros first.
				case 'P':
					if (session.personnelNumber == null)
						session.personnelNumber = "000000000000";
					cExtra = session.personnelNumber.substring(4, 12).toCharArray();
					break;
				case 'T': // day 2
					cExtra = FormatUtil.todayYmd().substring(6, 8).toCharArray();
					break;
				case 'V': { // Variablen Speicher, $Vsname: speichern, $Vaname: einsetzen
					cExtra = null;
					// $Vs saves everything produced so far under the name, and $Va inserts a saved
					// value. Example: output "ab" followed by $Vsx: stores "ab" as x, and a later
					// $Vax: inserts "ab". The name ends at ':' or a space, which is then copied as
					// normal text.
					char mode = text[p1 + 1];
					if (mode != 's' && mode != 'a') {
						showFeedback('f', "Variablen Format falsch $Vsnnnn: oder $Vannnn: m\u00e4glich",
								appState.feedbackDuration);
						return 1;
					}
					p1 += 2;
					int ix;
					for (ix = p1; text[ix] != ':' && text[ix] != ' ' && ix < text.length; ix++) {
					}
					String s = String.copyValueOf(text, p1, ix - p1);
					int v;
					for (v = 0; v < variableCount && !s.equals(variableNames[v]); v++) {
					}
					if (v < variableCount) {
						if (mode == 's')
							variableValues[v] = String.copyValueOf(out, 0, p);
						else
							cExtra = variableValues[v].toCharArray();
					} else {
						if (mode != 's') {
							showFeedback('f', "Aktuelle Variable:" + s
									+ " noch nicht gespeichert, erst die Auswahl Funktion ausf\u00fchren:",
									appState.feedbackDuration);
							return 1;
						}
						// New names are limited to the 16 slots allocated in onCreate.
						if (variableCount >= 16) {
							showFeedback('f', "Mehr als :16 Variable zum speichern nicht m\u00f6glich. Aktuelle Variable:"
									+ s, appState.feedbackDuration);
							return 1;
						}
						variableNames[variableCount] = s;
						variableValues[variableCount] = String.copyValueOf(out, 0, p);
						variableCount++;
					}
					p1 = ix;
					break;
				}
				case 'W':
					// $W blanks characters 4 to 11 of the selection, $w blanks characters 2 to 11,
					// and $a inserts the whole selection.
					if (session.selection == null)
						session.selection = "            ";
					cExtra = session.selection.toCharArray();
					for (int ic = 4; ic < 12; ic++)
						cExtra[ic] = ' ';
					break;
				case 'a':
					if (session.selection == null)
						session.selection = "            ";
					cExtra = session.selection.toCharArray();
					break;
				case 'd': // today full
					cExtra = FormatUtil.todayYmd().toCharArray();
					break;
				case 'f':
					if (session.personnelNumber == null)
						session.personnelNumber = "000000000000";
					cExtra = session.personnelNumber.substring(0, 4).toCharArray();
					break;
				case 'k':
					if (session.keyCode == null)
						session.keyCode = "????";
					cExtra = session.keyCode.toCharArray();
					break;
				case 'm':
					cExtra = FormatUtil.todayYmd().substring(0, 6).toCharArray();
					break;
				case 'p':
					if (session.personnelNumber == null)
						session.personnelNumber = "000000000000";
					cExtra = session.personnelNumber.toCharArray();
					break;
				case 's': // Status
					if (session.stateText == null)
						session.stateText = "          ";
					cExtra = session.stateText.toCharArray();
					break;
				case 't':
				case 'v': { // Auswahl 00..nn, oder ?' aktueller Dialogwert
					int next = p1 + 1;
					// $t? or $v? inserts "0000000100" followed by the next dialog value, and skips
					// the text up to the closing quote.
					if (text[next] == '?') {
						sExtra = "0000000100" + dialogValues[valueIndex];
						valueIndex++;
						p1 += 3;
						while (text[p1] != '\'' && p1 < text.length)
							p1++;
						cExtra = sExtra.toCharArray();
						break;
					}
					// Two digits after $t/$v select a fixed button name, always behind a 10 digit
					// number. "$t07" gives "0000000007"+name and "$t12" gives "0000000012"+name.
					// Numbers from the count of names up fall back to entry 0.
					int ic = ((text[next] - 48) * 10) + text[next + 1] - 48;
					if (ic >= appState.entries.length)
						ic = 0;
					if (ic < 10)
						sExtra = "000000000" + ic + appState.entries[ic];
					else
						sExtra = "00000000" + ic + appState.entries[ic];
					p1 += 2;
					cExtra = sExtra.toCharArray();
					break;
				}
				case 'w':
					if (session.selection == null)
						session.selection = "            ";
					cExtra = session.selection.toCharArray();
					for (int ic = 2; ic < 12; ic++)
						cExtra[ic] = ' ';
					break;
				case 'z': // Laufende Meldung
					if (lastMessage == null)
						lastMessage = "";
					cExtra = lastMessage.toCharArray();
					break;
				default:
					showFeedback('f', "Variable falsch:" + text[p1] + " in "
							+ currentKeyMap.texts[buttonId].trim(), appState.feedbackDuration);
					return 1;
				}

				// Each inserted value is copied into out at the current output position.
				if (cExtra != null) {
					for (int ic = 0; ic < cExtra.length; ic++) {
						out[p++] = cExtra[ic];
					}
				}
				p1++;
				continue;
			}

			if (text[p1] == '?') {
				int ix = p1 + 1;
				// A dialog input ?'prompt' is replaced by its answer. Commands other than 'z' keep
				// both quotes: the answer 12 gives '12' for them and 12 for 'z'. The opening quote
				// is copied here, and the closing one is copied by the next loop pass because p1
				// stops on it.
				if (text[ix] == '\'' || text[ix] == 'B') {
					char[] answer;
					if (text[ix] == '\'') {
						// Dialog input
						answer = dialogValues[valueIndex].toCharArray();
						valueIndex++;
						if (cmd != 'z')
							out[p++] = text[ix];
						ix++;
						// Skip prompt text up to the closing '
						if (text[ix] == '\'')
							ix++;
						while (text[ix] != '\'' && ix < text.length)
							ix++;
						if (cmd == 'z')
							ix++;
						p1 = ix;
					} else {
						// Barcode input
						answer = scannedCode.toCharArray();
						while (text[p1] != '\'' && p1 < text.length)
							p1++;

						if (cmd != 'z' && cmd != 'b')
							out[p++] = text[p1];

						do {
							p1++;
						} while (text[p1] != '\'' && p1 < text.length);
						if (cmd == 'z' || cmd == 'b')
							p1++;
					}
					for (int ic = 0; ic < answer.length; ic++) {
						out[p++] = answer[ic];
					}
					continue;
				}
			}

			out[p++] = text[p1++];
		}
		requestString = String.copyValueOf(out, 0, p);
		return 0; // Means success
	}

	public static void openHelpForPage(String param) {
		Intent in = new Intent(appContext, Help.class);
		// The title uses the caption of the button that started the request.
		Help.configure("ZMS Auswertung " + currentKeyMap.captions[currentRequestId].trim(), param, true);
		appContext.startActivity(in);
	}

	/**
	 * Show booking mode in member view
	 */
	private void showBookingMode() {
		// The two radio buttons are kept opposite each other to show memberForOthers.
		if (memberForOthers) {
			forOthersRadio.setChecked(true);
			togetherRadio.setChecked(false);
		} else {
			togetherRadio.setChecked(true);
			forOthersRadio.setChecked(false);
		}
		forOthersRadio.invalidate();
		togetherRadio.invalidate();
	}

	public static void openMap(String param) {
		try {
			appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(param)));
		} catch (ActivityNotFoundException anfe) {
			showError("External Activity", "Package google maps not installed");
		}
	}

	/*
	 * Return true if at least one ? input exists, 
	 * presents dialogs and starts barcode scans
	 */
	private boolean tryInputs(int buttonIndex) {
		// Resets all input counters and walks the button text. ?' opens a dialog. ?B starts a scan
		// whose type letter and minimum length follow. Any other ? ends the scan and returns what
		// has been found so far. Example: ?BA12'Scan' gives type 'A', minimum length 12 and prompt
		// "Scan".
		char[] prompt = new char[128];
		char[] text = currentKeyMap.texts[buttonIndex].toCharArray();
		boolean isText = false;
		boolean isQuoted = false;
		boolean foundInput = false;
		inputCount = 0;
		inputsAnswered = 0;
		barcodeRequests = 0;
		barcodeReceived = 0;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '?') {
				i++;
				if (text[i] == '\'') {
					i++;
					isQuoted = true;
				} else {
					if (text[i] != 'B')
						return foundInput;
					barcodeRequests++;
					scanMinLength = 0;
					i++;
					scanType = (byte) text[i];
					while (text[i] != '\'' && i < text.length) {
						i++;
						if (text[i] >= '0' && text[i] <= '9') {
							scanMinLength *= 10;
							scanMinLength += text[i] & 0xf;
						}
					}
					// Hop over '
					i++;
					isText = true;
				}

				int p = 0;
				while (text[i] != '\'' && i < text.length) {
					prompt[p] = text[i];
					p++;
					i++;
				}
				if (isQuoted) {
					// Dialogs are numbered by inputCount, which is the dialogValues slot their
					// answer goes into.
					showInputDialog(String.copyValueOf(prompt, 0, p), buttonIndex, inputCount);
					inputCount++;
					noOrientSensor = true;
					isQuoted = false;
				}
				if (isText) {
					suppressRefresh = true;
					scanButtonId = buttonIndex;
					currentRequestId = buttonIndex;
					scanPrompt = String.copyValueOf(prompt, 0, p);
					showToast(scanPrompt);
					noOrientSensor = true;
					BarcodeScanner scanner = new BarcodeScanner(scanType, scanMinLength, scanPrompt, activityContext);
					// The method returns as soon as a scan has started, so inputs later in the
					// text are not prompted in this pass.
					if (scanner.startScan() != null) {
						return true;
					}
					isText = false;
				}
				i++;
				foundInput = true;
			}
		}
		return foundInput;
	}

	/**
	 * Rebuild text and buttons for current page 
	 */
	private void rebuildButtons() {
		LinearLayout horizontal;
		int rows;
		int columns;
		Button btn;

		// Portrait uses 2 columns and landscape uses 4.
		if (displayMetrics.heightPixels > displayMetrics.widthPixels)
			columns = 2;
		else
			columns = 4;

		if (currentKeyMap.title != null)
			setTitle("ZMS Online " + currentKeyMap.title.trim());
		else
			setTitle("ZMS Online");
		buttonLayout.removeAllViews();
		buttonLayout.setOnClickListener(buttonClickListener);
		buttonLayout.setOnTouchListener(touchListener);
		AnimationSet set = new AnimationSet(false);

		// Slide in from the side of the swipe
		float directionFactor;
		// A forward page change slides in from the right and a backward one from the left, while
		// the buttons fade in over animationTime.
		if (previousPage < currentPage)
			directionFactor = 1f;
		else
			directionFactor = -1f;

		// Recording the page here is what makes currentPage equal to previousPage again.
		// lastPageIndex is persisted in onPause.
		previousPage = currentPage;
		lastPageIndex = currentPage;

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(animationTime);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, directionFactor, 
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f
				);
		animation.setDuration(animationTime);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.0f);

		int numberOfbuttons;
		// Extra buttons after the key map: fixed buttons or orders
		switch (appState.profileType) {
		case 115:
			numberOfbuttons = orderCount;
			break;
		case 102:
			numberOfbuttons = appState.entryCount;
			break;
		default:
			numberOfbuttons = 0;
			break;
		}
		buttonCount = 0;
		// Every command slot other than " " counts as a button, and a key map without a request
		// type gives none. With no buttons no rows are built and blankPage is set, so later clicks
		// and resumes try again.
		if (currentKeyMap.requestType != null) {
			for (int i = 0; i < currentKeyMap.commands.length; i++) {
				if (currentKeyMap.commands[i].compareTo(" ") != 0)
					buttonCount++;
			}
		}
		if (buttonCount == 0) {
			rows = 0;
			blankPage = true;
		} else {
			blankPage = false;
			// Rounds up. Example: 5 key buttons and 3 orders in 2 columns give (5 + 3 + 1) / 2 = 4
			// rows.
			rows = (buttonCount + numberOfbuttons + columns - 1) / columns;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		params.weight = 1;
		params.setMargins(0, 0, 0, 0);

		int buttonId = -1;
		int keySlot = 0; // Key map pointer
		int extraIndex = 0; // Extra buttons pointer
		String orderPlace = null;
		String caption = null;
		char c = 'z';
		float textSize = 22.222223f;
		for (int row = 0; row < rows; row++) {
			horizontal = new LinearLayout(this);
			horizontal.setOrientation(LinearLayout.HORIZONTAL);
			horizontal.setLayoutParams(params);
			horizontal.setLayoutAnimation(controller);

			buttonLayout.addView(horizontal, params);
			for (int col = 0; col < columns; col++) {
				// Key slots 0 to 17 are filled first, skipping blank ones; slot 18 is never laid
				// out. After them come the orders (115) or the non-blank fixed entries (102).
				while (keySlot < 18
						&& currentKeyMap.commands[keySlot].compareTo(" ") == 0)
					keySlot++;
				if (keySlot < 18) {
					caption = currentKeyMap.captions[keySlot].trim();
					c = currentKeyMap.commands[keySlot].charAt(0);
					buttonId = keySlot;
					keySlot++;
				} else {
					switch (appState.profileType) {
					case 115:
						if (extraIndex < numberOfbuttons) {
							RecordSet record = orders.get(extraIndex);
							caption = record.fields[1].trim(); // Auftrags name
							orderPlace = record.fields[4].trim(); // Auftrags Ort
							buttonId = extraIndex + 2000;
							extraIndex++;
							c = 'a';
							textSize = 17.777779f;
						} else
							buttonId = -1;
						break;
					case 102:
						while (extraIndex < numberOfbuttons
								&& appState.entries[extraIndex].charAt(0) == ' ') {
							extraIndex++;
						}
						if (extraIndex < numberOfbuttons) {
							caption = appState.entries[extraIndex];
							buttonId = extraIndex + 1000;
						} else {
							buttonId = -1;
						}
						extraIndex++;
						c = 'z';
						break;
					case 101:
						buttonId = -1;
						break;
					default:
						break;
					}
				}

				if (buttonId >= 0) {
					btn = new Button(this);
					btn.setId(buttonId);

					if (orderPlace == null)
						btn.setText(caption);
					else 
						btn.setText(caption + " " + orderPlace);
					btn.setTextSize(textSize);
					btn.setEllipsize(TruncateAt.END);

					params.weight = 0.5f;
					params.setMargins(0, 0, 0, 0);
					horizontal.addView(btn, params);
					// The button last chosen keeps its selected style across rebuilds.
					if (buttonId == lastButtonId) {
						selectedButton = btn;
						applyButtonStyle(btn, (char) 0);
					} else {
						applyButtonStyle(btn, c);
					}

					// Only order buttons get the long click that shows their details.
					if (c == 'a')
						btn.setOnLongClickListener(longClickListener);
					btn.setOnClickListener(buttonClickListener);
					btn.setOnTouchListener(touchListener);
				}
			} // end of columns
		} // end of rows
	}

	/**
	 * Run the command of a button.
	 * @return follow up button index + 1, or 0
	 */
	public int handleButton(int btnIndex) {
		// Returns the follow-up slot plus 1, taken from followUps, or 0. The orientation sensor is
		// switched back on here once inputs are done, but only while no variables are stored.
		int next = 0;
		if (noOrientSensor && variableCount == 0) {
			noOrientSensor = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		String s;
		// Shows the busy icon; each branch that finishes posts code 0 to restore it, directly or
		// through its task.
		postMessage(1); // Disable Icons
		busy = true;
		currentRequestId = btnIndex;
		char action = currentKeyMap.commands[btnIndex].charAt(0);
		switch (action) {
		case 'V': // Save variables only
			if (buildDisplayText(btnIndex) != 0)
				return next;
			s = currentKeyMap.captions[btnIndex].trim() + " " + requestString.trim() + " gespeichert";
			break;

		case 'p': // Position report
			suppressRefresh = true;
			currentRequestId = btnIndex;
			if (buildDisplayText(btnIndex) == 0) {
				showFeedback('s', "Position Report " + currentKeyMap.captions[btnIndex].trim() + " wird abgerufen",
						appState.feedbackDuration);
				// The worker takes the handler, so its results arrive as handler messages.
				new DmshWorker(messageHandler, "DMSP", requestString);
			}
			return next;

		case 'r': // Server function
			suppressRefresh = true;
			currentRequestId = btnIndex;
			if (buildDisplayText(btnIndex) == 0) {
				showFeedback('s', "Funktion " + currentKeyMap.captions[btnIndex].trim() + " wird aufgerufen",
						appState.feedbackDuration);
				runDmsl(requestString);
				postMessage(0);
				// A follow-up is returned only for server functions whose target column is blank.
				if (currentKeyMap.targets[btnIndex].charAt(0) == ' ') {
					if (currentKeyMap.followUps[btnIndex] > 0)
						next = currentKeyMap.followUps[btnIndex];
					return next;
				}
			}
			return next;

		case 'z': // Booking
			if (buildDisplayText(btnIndex) == 0) {
				// Runs in the background, with one booking per payload row from
				// updateMemberSelection.
				new BookingTask().execute(requestString);
			}
			return next;

		// 'a' and 'g' open their activities only for profile type 101. Other types get a toast, or
		// the error of their text's expansion.
		case 'a':
			if (appState.profileType == 101) {
				Antrag.currentDate = FormatUtil.todayDmy();
				Antrag.userKey = session.personnelNumber;
				Antrag.defaultDate = session.defaultDate;
				suppressRefresh = true;
				startActivity(new Intent(getBaseContext(), Antrag.class));
				return next;
			}
			if (buildDisplayText(btnIndex) != 0)
				return next;
			s = currentKeyMap.captions[btnIndex].trim() + " " + requestString.trim() + " nur in Enterprise Version";
			break;

		case 'b': // Barcode
			if (buildDisplayText(btnIndex) == 0) {
				DmsbRequest request = new DmsbRequest();
				// A non-zero result shows the server's message; success shows "Barcode gesendet".
				s = request.send(session.personnelNumber, requestString) != 0 ? request.message.trim()
						: "Barcode gesendet";
				showToast(s);
				postMessage(0);
			}
			return next;

		case 'd': // List
			suppressRefresh = true;
			currentRequestId = btnIndex;
			if (buildDisplayText(btnIndex) == 0) {
				showFeedback('s', "Liste " + currentKeyMap.captions[btnIndex].trim() + " wird abgerufen",
						appState.feedbackDuration);
				Intent intent = new Intent(appContext, dmsl.class);
				activityContext.startActivity(intent);
			}
			return next;

		case 'e':
			startActivity(new Intent(getBaseContext(), Settings.class));
			// startupRunnable reloads from the server when the screen resumes.
			pendingRestart = true;
			return next;

		case 'g':
			if (appState.profileType == 101) {
				Genehmigung.userId = session.personnelNumber;
				suppressRefresh = true;
				startActivity(new Intent(getBaseContext(), Genehmigung.class));
				return next;
			}
			if (buildDisplayText(btnIndex) != 0)
				return next;
			s = currentKeyMap.captions[btnIndex].trim() + " " + requestString.trim() + " nur in Enterprise Version";
			break;

		case 'h':
			suppressRefresh = true;
			currentRequestId = btnIndex;
			if (buildDisplayText(btnIndex) == 0) {
				showFeedback('s', "Liste " + currentKeyMap.captions[btnIndex].trim() + " wird abgerufen",
						appState.feedbackDuration);
				new DmshWorker(messageHandler, "DMSH", requestString);
			}
			return next;

		case 'u':
			startActivity(new Intent(getBaseContext(), Umrech.class));
			return next;

		case 'v': // Video
			if (buildDisplayText(btnIndex) == 0) {
				showFeedback('s', "Video " + currentKeyMap.captions[btnIndex].trim() + " wird aufgerufen",
						appState.feedbackDuration);
				openVideo(requestString);
			}
			return next;

		case 'k': // Booking correction
			BuchKorr.currentDate = FormatUtil.todayYmd();
			suppressRefresh = true;
			startActivity(new Intent(getBaseContext(), BuchKorr.class));
			return next;

		case 'l': // Link
			if (buildDisplayText(btnIndex) == 0) {
				showFeedback('s', "Link " + currentKeyMap.captions[btnIndex].trim() + " wird aufgerufen",
						appState.feedbackDuration);
				openHelpForPage(requestString);
			}
			return next;

		case 'm': // Modbus
			handleDmsmCall(btnIndex);
			return next;

		default:
			return next;
		}
		showToast(s);
		postMessage(0);
		return next;
	}

	// Load orders of the company for the order buttons
	public void loadOrders() {
		// Loads the company's orders (document 'LAUF' with the company code) under the lock. On
		// failure orderCount falls to 0, and since no order buttons are then drawn, none are
		// indexed.
		DmslRequest dmslRequest = new DmslRequest();
		int r;
		orders = new ArrayList<RecordSet>();
		String docType = ("'LAUF','" + companyCode + "'");

		BsmConnection.acquireLock();
		r = dmslRequest.fetchRecords(docType, orders);
		BsmConnection.releaseLock();

		if (r != 0) {
			showError("Auftragliste", "Fehler beim abholen Auftr\u00e4ge:" + dmslRequest.errorMessage);
			orderCount = 0;
			ordersLoaded = false;
		} else {
			ordersLoaded = true;
			orderCount = orders.size();
		}
	}

	/**
	 * Toast with speech output
	 * @param message     Message to print to user
	 **/
	void showToast(String message) {
		Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
		speak(message);
	}

	/**
	 * To handler thread
	 * @return
	 */
	public Handler getHandler() {
		return messageHandler;
	}

	public void showMembers() {
		// Loads the company's members (document 'LKART') under the lock. The selection flags are
		// reallocated only when the member count changes, so a changed list starts with no
		// selection.
		DmslRequest dmslRequest = new DmslRequest();
		int r;
		memberRecords = new ArrayList<RecordSet>();
		String docType = ("'LKART','" + companyCode + "','o'");

		BsmConnection.acquireLock();
		r = dmslRequest.fetchRecords(docType, memberRecords);
		BsmConnection.releaseLock();

		if (r != 0) {
			showToast("Fehler beim abholen Mitarbeiter Liste:" + dmslRequest.errorMessage);
		}

		if (memberRecords.size() == 0)
			showToast("Noch keine Mitarbeiter angemeldet in Firma " + appState.company);

		memberCount = memberRecords.size();
		if (memberSelected == null || memberSelected.length != memberCount) {
			memberSelected = new byte[memberCount];
			selectedMemberCount = 0;
		}
		memberAdapter = new MemberAdapter(appContext, R.layout.malistrow, memberRecords, memberSelected);
		memberList.setAdapter(memberAdapter);
		memberAdapter.notifyDataSetChanged();
		showBookingMode();
		postMessage(0);
	}

	/**
	 * Read status from server and fill the status panel
	 */
	private class ServerStatusTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... idList1) {
			// Runs off the UI thread. When disconnected it first shows the reconnect state and
			// asks for a connection, then reads the status if the connection is up.
			postMessage(1); // Disable 
			if (BsmConnection.connectionState != 2) {
				statusValues[0] = "Online Schaltung";
				statusLabels[0] = "Reconnect Server " + appState.serverAddress;
				statusKind = 5;
				statusCount = 1;
				postRefresh();
				networkMonitor.sendZmsRequest();
			}

			// While a request is busy and a status is already held, the held session data is shown
			// again without an exchange.
			if (busy && session.statusCode != null) {
				loginResult = 0;
			} else if (BsmConnection.connectionState == 2) {
				BsmConnection.acquireLock();
				// For "for others" the status is read for the selected member's card; otherwise
				// the device's own card is used.
				if (hasMemberSelection && memberForOthers) 
					session.cardId = bookingPayloads[0];
				else
					session.cardId = DeviceIdentifier.idBytes;
				loginResult = session.exchange(4, 12);

				// Result 2 is kept only for host error "111" (card not on host), and not while a
				// screen started from here, as the registration, is in front. It makes
				// startupRunnable send a login, and every other failure becomes 1.
				if (loginResult == 2 && (!session.errorMessage.contains("111") || suppressRefresh))
					loginResult = 1;

				BsmConnection.releaseLock();
			} else {
				loginResult = 1;
			}

			busy = false;

			if (loginResult == 0) {
				// session.todayMinutes stays as read, also when a busy refresh shows it again
				short todayMinutes;
				switch (appState.profileType) {
				case 102:
					statusLabels[0] = "Status";
					if (session.lastBookingDate.equals(FormatUtil.todayYmd())) {
						statusValues[0] = session.statusName;
					} else {
						statusValues[0] = "nichts gebucht";
					}
					statusLabels[1] = "Seit";
					if (session.lastBookingDate.equals(FormatUtil.todayYmd())) {
						statusValues[1] = FormatUtil.formatTime(session.lastBookingTime);
					} else {
						statusValues[1] = FormatUtil.formatDottedDate(session.lastBookingDate) + " "
								+ FormatUtil.formatTime(session.lastBookingTime);
					}
					// Minutes today: the current minute minus the minute of the last booking, plus
					// the stored total. Example: 600 - 540 + 120 = 180, formatted as hours and
					// minutes.
					todayMinutes = (short) (FormatUtil.currentMinuteOfDay() - session.lastMinute
							+ session.todayMinutes);
					statusLabels[2] = "Heute";
					statusValues[2] = FormatUtil.formatHoursMinutes(todayMinutes);
					statusLabels[3] = "Name";
					statusValues[3] = session.userName;
					statusLabels[4] = "ID Nummer";
					statusValues[4] = session.personnelNumber;
					statusLabels[5] = "Registriert";
					statusValues[5] = FormatUtil.formatDottedDate(session.registeredDate);
					statusCount = 6;
					break;

				case 115: {
					// l moves the first cells down by one when booking for others. Then the cells
					// are name-for, status, since and today, and the plain name is left out.
					// Otherwise they are status, since, today and name. Company, number and date
					// always use cells 4 to 6.
					int l = 0;

					if (hasMemberSelection && memberForOthers) {
						statusLabels[0] = "Buchen f\u00fcr Name";
						statusValues[0] = session.userName;
						l = 1;
					}

					statusLabels[l] = "Status";
					// A present-status code is replaced in the session by a non-blank plan status.
					if (session.statusCode.equals("AN") && !session.planStatus.equals("  "))
						session.statusCode = session.planStatus;
					if (session.lastBookingDate.equals(FormatUtil.todayYmd())) {
						statusValues[l] = session.statusCode + " " + session.statusName;
					} else {
						statusValues[l] = "nichts gebucht";
					}

					l++;
					statusLabels[l] = "Seit";
					if (session.lastBookingDate.equals(FormatUtil.todayYmd())) {
						statusValues[l] = FormatUtil.formatTime(session.lastBookingTime);
					} else {
						statusValues[l] = FormatUtil.formatDottedDate(session.lastBookingDate) + " "
								+ FormatUtil.formatTime(session.lastBookingTime);
					}
					l++;
					todayMinutes = (short) (FormatUtil.currentMinuteOfDay() - session.lastMinute
							+ session.todayMinutes);
					statusLabels[l] = "Heute";
					statusValues[l] = FormatUtil.formatHoursMinutes(todayMinutes);
					l++;
					if (!hasMemberSelection || !memberForOthers) {
						statusLabels[l] = "Name";
						statusValues[l] = session.userName;
					}
					statusLabels[4] = "Firma";
					statusValues[4] = "" + appState.company;
					statusLabels[5] = "ID Nummer";
					statusValues[5] = session.personnelNumber;
					statusLabels[6] = "Registriert";
					statusValues[6] = FormatUtil.formatDottedDate(session.registeredDate);
					statusCount = 7;
					break;
				}

				case 101:
					statusLabels[0] = "Status";
					if (session.statusName.charAt(0) > ' ')
						statusValues[0] = session.statusCode + " " + session.statusName;
					else
						statusValues[0] = session.statusCode;
					statusLabels[1] = "Seit";

					if (session.lastBookingDate.equals(FormatUtil.todayYmd())) {
						statusValues[1] = FormatUtil.formatTime(session.lastBookingTime);
					} else {
						statusValues[1] = FormatUtil.formatDottedDate(session.lastBookingDate) + " "
								+ FormatUtil.formatTime(session.lastBookingTime);
					}
					statusLabels[2] = "Plan Status bis";
					statusValues[2] = session.planStatus + " " + session.planText + " "
							+ FormatUtil.minutesToYmd(session.planDate);

					todayMinutes = (short) (FormatUtil.currentMinuteOfDay() - session.lastMinute
							+ session.todayMinutes);
					statusLabels[3] = "Heute";
					statusValues[3] = FormatUtil.formatHoursMinutes(todayMinutes);
					statusLabels[4] = "Saldo";
					statusValues[4] = FormatUtil.formatHoursMinutesRounded(session.balance);
					statusLabels[5] = "g\u00fclig bis";
					statusValues[5] = FormatUtil.minutesToYmd(session.validUntil);
					statusLabels[6] = "Name";
					statusValues[6] = session.userName;
					statusLabels[7] = "Personalnummer";
					statusValues[7] = session.personnelNumber;
					statusCount = 8;
					break;
				}

				// Status colour from status code
				statusKind = 2;
				if (session.statusCode.equals("AN")) {
					if (session.lastBookingDate.equals(FormatUtil.todayYmd()))
						statusKind = 1;
					else
						statusKind = 2;
				}
				if (session.statusCode.equals("RZ"))
					statusKind = 3;
				if (session.statusCode.equals("RA"))
					statusKind = 4;
				if (session.statusCode.equals("er"))
					statusKind = 5;
				if (gpsWaiting)
					postStartGps();
			} else {
				// Failures show the connection error, or the card-not-on-host text for host error
				// 111, or the session error, always as kind 5.
				if (BsmConnection.connectionState != 2) {
					statusLabels[0] = "Fehler Online Schaltung";
					statusValues[0] = BsmConnection.errorMessage;
				} else {
					statusLabels[0] = "Fehler beim Status holen";
					if (session.errorMessage.contains("111")) 
						statusValues[0] = "Karte " + DeviceIdentifier.hexId + " ist auf Host nicht vorhanden:"
								+ appState.serverAddress;
					else
						statusValues[0] = session.errorMessage;
				}
				statusKind = 5;
			}

			postRefresh();
			postMessage(0);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Send booking for all selected members
	 */
	private class BookingTask extends AsyncTask<String, Void, String> {
		private boolean ok = false;

		@Override
		protected void onPreExecute() {
			showFeedback('s', "Buchung wird verarbeitet", appState.feedbackDuration);
		}

		@Override
		protected String doInBackground(String... param) {
			int r;
			// One exchange per payload under the lock, stopping at the first failure. ok is true
			// only if every booking succeeded.
			for (int i = 0; i < memberSlots; i++) {
				BsmConnection.acquireLock();
				r = offlineBooking.sendBooking(param[0], keyIndex, bookingPayloads[i]);
				BsmConnection.releaseLock();
				if (r != 0) {
					ok = false;
					break;
				}
				ok = true;
			}
			return offlineBooking.message.trim();
		}

		@Override
		protected void onPostExecute(String result) {
			long duration;
			char type = 'm';

			if (ok) {
				// Status 1 is shown as an error, status 2 for twice as long, and any other status
				// as a normal message. A successful booking also refreshes the status.
				switch (offlineBooking.status) {
				case 1:
					type = 'f';
					duration = appState.feedbackDuration;
					break;
				case 2:
					duration = 2L * appState.feedbackDuration;
					break;
				default:
					duration = appState.feedbackDuration;
					break;
				}

				busy = false;
				showFeedback(type, offlineBooking.message.trim(), duration);
				refreshStatus();
			} else {
				showError("Verbindung", result);
				showFeedback('f', offlineBooking.message, 2 * appState.feedbackDuration);
			}

			postMessage(0);
		}
	}

	/**
	 * Code 1 in arg1 makes the handler call updateIcons with lockStatus, which is 0 for idle and 1
	 * for busy.
	 */
	void postMessage(int lockStatus) {
		// No messages sent while onPause in effect
		if (resumed) {
			Message msg = Message.obtain();
			msg.arg1 = 1;
			msg.arg2 = lockStatus;
			messageHandler.sendMessage(msg);
		}
	}

	// Run server function, first record is the response
	public void runDmsl(String docType) {
		// The first result record gives the feedback type in the first character of field 0 and
		// the text in field 1. While paused, the text is held in pendingMessage.
		DmslRequest dmslRequest = new DmslRequest();
		int r;
		ArrayList<RecordSet> result = new ArrayList<RecordSet>();
		RecordSet res;

		BsmConnection.acquireLock();
		r = dmslRequest.fetchRecords(docType, result);
		BsmConnection.releaseLock();

		if (resumed) {
			if (r != 0) {
				showError("DMSL Fehler", "Fehler beim Aufruf " + docType.trim()
						+ " : " + dmslRequest.errorMessage);
			} else {
				res = result.get(0);
				showFeedback(res.fields[0].charAt(0), res.fields[1], appState.feedbackDuration);
			}
		} else {
			if (r != 0) {
				pendingMessage = "Fehler beim Aufruf " + docType.trim()
						+ " : " + dmslRequest.errorMessage;
			} else {
				pendingMessage = result.get(0).fields[1];
			}
		}
	}

	// Start position service from handler
	void postStartGps() {
		// Unlike postMessage, this is posted even while paused.
		Message msg = Message.obtain();
		msg.arg1 = 10;
		msg.arg2 = 0;
		messageHandler.sendMessage(msg);
	}

	void postRefresh() {
		if (resumed) {
			Message msg = Message.obtain();
			msg.arg1 = 7;
			msg.arg2 = 0;
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Shows the current state with a button for the action, and runs the prepared write only on
	 * that button. Abbruch closes without sending.
	 */
	public void confirmAction(String message, String buttonText, final String result, int buttonId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

		builder.setTitle(currentKeyMap.captions[buttonId]);
		builder.setMessage(message);
		builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// start call Modbus
				sendModbusCommand(result);
			}
		});
		builder.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch (android.view.WindowManager.BadTokenException e) {
		}
	}

	/*
	 * Start position report service
	 */
	void startGps() {
		// Clearing the cache makes the next updateIcons redraw the GPS icon.
		lastGpsImage = -1;
		gpsWaiting = false;
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Opens the location settings when GPS is off, and checks the provider again after the
		// personnel-number check.
		if (!gpsEnabled)
			startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
		if (session.personnelNumber == null) {
			showToast("Position service nur online m\u00f6glich");
			return;
		}
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (gpsEnabled) {
			// The interval is at least 1 second and is sent in milliseconds, so 0 becomes 1000. A
			// negative minimum distance becomes 1.
			if (appState.gpsInterval < 1)
				appState.gpsInterval = 1;
			long intervalMillis = appState.gpsInterval * 1000;
			if (appState.gpsMinDistance < 0)
				appState.gpsMinDistance = 1;
			float minDist = appState.gpsMinDistance;

			gpsIntent = new Intent(this, PositionService.class);
			gpsIntent.putExtra("Timer", intervalMillis);
			gpsIntent.putExtra("Persnr", session.personnelNumber);
			gpsIntent.putExtra("Mindist", minDist);
			// Milliseconds divided by 1,440,000, so the window changes every 24 minutes and the
			// sample list then starts empty.
			long t1 = System.currentTimeMillis() / 24 / 60 / 1000;
			if (gpsSamples == null || t1 != gpsSampleWindow) {
				gpsSamples = new ArrayList<GpsSample>();
				gpsSampleWindow = t1;
			}
			startService(gpsIntent);
			gpsActive = true;
			registerSensors();
			postMessage(0);
		}
	}

	/*
	 * Result of tts check or barcode scan
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1234 is the speech-data check started in onStart. Without voice data, the
		// install screen is opened and speech stays off.
		if (requestCode == 1234) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				ttsEngine = new TextToSpeech(this, this);
			} else { // TTS not installed, so start it
				ttsEngine = null;
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		} else {
			ScanResult scanResult = BarcodeScanner.parseResult(requestCode, resultCode, data);
			if (scanResult != null) {
				scannedCode = scanResult.getContents();
				if (scannedCode != null) {
					if (BsmConnection.connectionState != 2)
						networkMonitor.sendZmsRequest();

					// A code of the wrong length is rejected with a toast and not counted, so the
					// user can scan again.
					if (scanMinLength != 0 && scannedCode.length() != scanMinLength) {
						Toast.makeText(appContext, "Bitte den richtigen Barcode einlesen, L\u00e4nge ist falsch:"
								+ scannedCode.length(), Toast.LENGTH_LONG).show();
					} else {
						barcodeReceived++;
						// The button runs only after every dialog is answered; the dialog callback
						// checks the scan count in the same way.
						if (inputCount == inputsAnswered)
							handleButton(scanButtonId);
					}
				}
			}
		}
	}

	/*
	 * Keep orientation while inputs are running
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// While inputs are pending, configuration changes are not passed to the base class.
		if (!noOrientSensor)
			super.onConfigurationChanged(newConfig);
	}

	/*
	 * Restore configuration, connect views
	 */
	@Override
	protected void onCreate(Bundle inputBundle) {
		super.onCreate(inputBundle);
		activityContext = this;
		// displayMetrics decides the column count in rebuildButtons and the tap halves in
		// touchListener.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		appContext = this;
		deviceId = new DeviceIdentifier(appContext);
		variableNames = new String[16];
		variableCount = 0;
		variableValues = new String[16];

		File itsRootFile = Environment.getExternalStorageDirectory();
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(itsRootFile));
		networkMonitor = new NetworkReceiver(appContext, messageHandler);
		registerReceiver(networkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// No sensor manager is used when the manufacturer reports "unknown", which also leaves the
		// orientation sensor null.
		if (Build.MANUFACTURER.equals("unknown"))
			sensorManager = null;
		else
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		List<Sensor> sensors;
		if (sensorManager != null && (sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION)).size() > 0) {
			orientationSensor = sensors.get(0);
		} else 
			orientationSensor = null;

		for (int i = 0; i < 8; i++)
			keyMaps[i] = new WeltaRia();
		currentKeyMap = keyMaps[0];
		colorModel = new ColorPalette();
		modbus = new DmsmRequest();
		session = new FixedBlock();
		keyMapLoaded = false;
		colorModelLoaded = false;
		colorFileOk = false;
		blankPage = true;
		// Connection state 0 is the start; the handler lets the connection post its messages to
		// this screen.
		BsmConnection.connectionState = 0;
		BsmConnection.setHandler(messageHandler);
		pendingRestart = false;
		suppressRefresh = false;
		busyState = 0;
		lastConnState = -1;
		lastBusyImage = -1;
		lastVersionImage = -1;
		lastMailImage = -1;
		lastGpsImage = -1;
		getFilesDir();
		offlineBooking = new OfflineBooking(appContext);
		appState = new ProfileData(appContext);
		appState.feedbackDuration = 5000L;
		appState.cardType = 'm';

		for (int i = 0; i < 20; i++) {
			statusValues[i] = new String(" ");
			statusLabels[i] = new String(" ");
		}

		setContentView(R.layout.main);

		mainLayout = findViewById(R.id.AC100Main);

		logoImage = (ImageView) findViewById(R.id.logo);
		logoImage.setImageResource(R.drawable.bb_logo);
		statusView = (StatusView) findViewById(R.id.status);
		StatusView.setHandler(messageHandler);
		feedbackView = (RueckmeldungView) findViewById(R.id.rueckmeldung);
		feedbackView.setOnClickListener(buttonClickListener);
		buttonLayout = (LinearLayout) findViewById(R.id.buttons);

		memberView = findViewById(R.id.mainmaview);
		memberView.setOnClickListener(buttonClickListener);

		memberList = (ListView) findViewById(R.id.mainmalist);
		memberList.setOnItemClickListener(memberItemClickListener);
		forOthersRadio = (RadioButton) findViewById(R.id.mainMaFuerbuchen);
		togetherRadio = (RadioButton) findViewById(R.id.mainMaMitbuchen);

		forOthersRadio.setOnClickListener(modeClickListener);
		togetherRadio.setOnClickListener(modeClickListener);

		imageLayout = (LinearLayout) findViewById(R.id.imageview);
		mailImage = (ImageView) findViewById(R.id.mailimg);
		mailImage.setOnClickListener(buttonClickListener);
		onlineImage = (ImageView) findViewById(R.id.online);
		versionImage = (ImageView) findViewById(R.id.version);
		gpsImage = (ImageView) findViewById(R.id.maingpsimg);
		gpsDrawView = findViewById(R.id.maingpsdrawview);

		gpsDrawView.setOnClickListener(buttonClickListener);
		gpsDrawView.setOnLongClickListener(longClickListener);
		gpsImage.setOnClickListener(buttonClickListener);
		gpsImage.setOnLongClickListener(longClickListener);

		versionImage.setOnTouchListener(touchListener);
		versionImage.setOnClickListener(buttonClickListener);
		onlineImage.setOnTouchListener(touchListener);
		onlineImage.setOnClickListener(buttonClickListener);
		logoImage.setOnTouchListener(touchListener);
		logoImage.setOnClickListener(buttonClickListener);
		imageLayout.setOnTouchListener(touchListener);
		mainLayout.setOnTouchListener(touchListener);
		busyImage = (ImageView) findViewById(R.id.busy);
		busyImage.setOnClickListener(buttonClickListener);

		loadConfig();

		// Load first key map and color model from local files
		firstKeyMapOk = loadKeyMapFile(0);
		colorFileOk = loadColorFile();
		colorModelLoaded = colorFileOk;
		keyMapLoaded = firstKeyMapOk;

		statusKind = 5;
		currentPage = 0;
		previousPage = 0;
		pageCount = 0;

		// Prevent android.os.NetworkOnMainThreadException thrown in connect
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.ac100, menu);
		busy = false;
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shuts down the speech engine and unregisters the network receiver; resumed is cleared so
		// no more messages are posted.
		if (ttsEngine != null) {
			ttsEngine.shutdown();
			ttsEngine = null;
		}

		resumed = false;
		if (networkMonitor != null)
			unregisterReceiver(networkMonitor);
		networkMonitor = null;
	}

	@Override
	public void onInit(int status) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mailsend:  // direkt mail senden 
			suppressRefresh = true;
			openMail();
			return true;
		case R.id.menein:
			// Settings and profile clear the loaded flags and set pendingRestart, so the next
			// resume reloads the color model, key maps and orders from the server. GPS is stopped
			// first.
			if (appState.profileType == 115)
				suppressRefresh = true;

			if (gpsActive)
				stopGps();
			startActivity(new Intent(this, Settings.class));
			pendingRestart = true;
			colorModelLoaded = false;
			keyMapLoaded = false;
			ordersLoaded = false;
			return true;
		case R.id.menhil:
			Help.configure("ZMS Online Dokumentation",
					"https://vendor.example/download/dokumentation/ZMSOnline/08.html", false);
			startActivity(new Intent(this, Help.class));
			return true;
		case R.id.meninf:
			showInfoDialog();
			return true;
		case R.id.menpro:
			startActivity(new Intent(this, Profile.class));
			if (gpsActive)
				stopGps();
			pendingRestart = true;
			colorModelLoaded = false;
			keyMapLoaded = false;
			ordersLoaded = false;
			return true;
		case R.id.menupd:
			openUpdate();
			colorModelLoaded = false;
			keyMapLoaded = false;
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		awaitingResume = false;
		// Logout unless another activity of this app or the position service needs the connection
		if (!suppressRefresh && !gpsActive && BsmConnection.connectionState == 2) {
			BsmConnection.acquireLock();
			BsmConnection.disconnect();
			BsmConnection.releaseLock();
		}

		if (gpsActive && sensorManager != null) 
			sensorManager.unregisterListener(sensorListener);

		// Saves the dialog texts, the page, the orientation lock and the warning flag, which
		// onResume and onStart read back.
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		for (int i = 0; i < savedFields.length; i++) {
			if (savedFields[i] != null)
				editor.putString("vdiaLastText" + i, savedFields[i]);
		}
		editor.putInt("savedPage", lastPageIndex);
		editor.putBoolean("noOrientSensor", noOrientSensor);
		editor.putBoolean("savedWarning0", warningShown[0]);
		editor.commit();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		awaitingResume = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Call permission result is not evaluated, the next call attempt checks again
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resetting the caches makes the next updateIcons redraw every icon.
		lastConnState = -1;
		lastBusyImage = -1;
		lastVersionImage = -1;
		lastMailImage = -1;
		suppressRefresh = false;

		if (pendingRestart) {
			keyMapLoaded = false;
			colorModelLoaded = false;
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			gpsEnabled = false;
			gpsWaiting = false;
			appState.gpsMode = 0;
		} else
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// The arrays are created once and refilled from the preferences on every resume.
		if (savedFields == null) 
			savedFields = new String[19 * 8];

		if (dialogValues == null) 
			dialogValues = new String[4];

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		for (int i = 0; i < savedFields.length; i++) {
			savedFields[i] = prefs.getString("vdiaLastText" + i, null);
		}
		lastPageIndex = prefs.getInt("savedPage", 0);
		noOrientSensor = prefs.getBoolean("noOrientSensor", false);
		// Keeps the orientation fixed while an input saved before the pause is still pending.
		if (noOrientSensor)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		mainLayout.invalidate();
		// The delay gives the layout time to settle before startupRunnable uses the views.
		mainLayout.postDelayed(startupRunnable, 50);
	}

	/**
	 * Load profile, check identifier and show initial status
	 */
	@Override
	protected void onStart() {
		super.onStart();
		appContext = this;
		warningShown[0] = getPreferences(MODE_PRIVATE).getBoolean("savedWarning0", false);
		// Loads the saved profile, with 102 passed as the profile type argument, and then the
		// identifier for its card type.
		appState.load(savedProfile, (byte) 102);
		deviceId.loadIdentifier(appState.cardType);
		statusLabels[0] = "Status wird aktualisiert";
		statusValues[0] = " ";

		statusCount = 1;
		suppressRefresh = false;
		if (!DeviceIdentifier.valid) {
			// After a restart the stored identifier is discarded, so only a freshly found
			// identifier is used.
			if (pendingRestart) {
				configId = 0;
			}
			if (configId == 0) {
				statusLabels[0] = "Fehlermeldung";
				statusValues[0] = DeviceIdentifier.statusMessage;
				statusKind = 5;
			}
			if (configId != 0) {
				DeviceIdentifier.idValue = configId;
				DeviceIdentifier.setIdentifier(configId);
				DeviceIdentifier.valid = true;
			} else {
				DeviceIdentifier.valid = false;
			}
		}

		networkMonitor.isConnected();

		if (!DeviceIdentifier.valid) {
			statusLabels[0] = "Fehlermeldung";
			statusKind = 5;
			if (NetworkReceiver.connected) {
				statusValues[0] = "Online, Karte bitte einstellen auf Sim, Mac oder SSAID";
			} else {
				statusValues[0] = "Offline, Karte bitte einstellen auf Sim, Mac oder SSAID";
			}
		}

		if (DeviceIdentifier.valid) {
			// ac100.conf is rewritten only when the identifier or the profile name has changed.
			if (configId != DeviceIdentifier.idValue || profileName.compareTo(savedProfile) != 0) {
				configId = DeviceIdentifier.idValue;
				profileName = savedProfile;
				saveConfig();
			}
		}

		updateStatusPanel();

		if (appState.speechEnabled == 1 && ttsEngine == null) {
			Intent checkTTSIntent = new Intent();
			checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkTTSIntent, 1234);
		}
	}

	/**
	 * Stop communication
	 */
	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
		awaitingResume = false;
		if (!suppressRefresh && !gpsActive && BsmConnection.connectionState == 2) {
			BsmConnection.acquireLock();
			BsmConnection.disconnect(); 
			BsmConnection.releaseLock();
		}
	}

	/**
	 * Check for new mail every 3 minutes
	 */
	private Runnable mailPollRunnable = new Runnable() {
		// Each run clears the scheduled flag, polls while connected, and reschedules itself in
		// 180000 ms (3 minutes) only while resumed. The next resume starts it again.
		int result;
		ExtendedMessage mailRequest = new ExtendedMessage();

		@Override
		public void run() {
			mailPollScheduled = false;
			if (resumed) {
				if (BsmConnection.connectionState == 2 && session.personnelNumber != null) {
					BsmConnection.acquireLock();
					mailRequest.serial = session.personnelNumber;
					mailRequest.counter = 0;
					mailRequest.flags = 0;
					result = mailRequest.exchange(26, 1);
					// Mail is pending only when the exchange succeeds and the reply carries the
					// same personnel number.
					if (result == 0 && mailRequest.serial.equals(session.personnelNumber)) {
						mailPending = true;
					} else {
						mailPending = false;
					}
					BsmConnection.releaseLock();
					postMessage(0);
				}

				if (mailImage != null) {
					mailPollScheduled = mailImage.postDelayed(mailPollRunnable, 180000);
				}
			}
		}
	};

	/**
	 * Start logon request in dmsl activity
	 */
	public void sendLogin() {
		// The login runs as a list call on scratch slot 18, with a blank target column so no
		// selection column is shown.
		postMessage(1);

		suppressRefresh = true;
		currentRequestId = 18;
		currentKeyMap.captions[currentRequestId] = "Server Anmeldung";
		currentKeyMap.targets[currentRequestId] = " "; // no selection column
		showFeedback('s', "Server Anmeldung wird abgerufen", appState.feedbackDuration);
		// After the registration the card is known on the host.
		loginResult = 0;

		// 'm' and 's' send tenant, company and site as well, and 'a', ' ' or none the short form. Any
		// other value keeps the last requestString.
		switch (pendingAction) {
		case 'm':
		case 's':
			requestString = "'ZFRE','" + BsmConnection.loginName + "','" + Antrag.escapeQuotes(appState.userName)
					+ "','DE10','" + appState.tenant + "','" + appState.company + "','" + appState.site + "'";
			break;

		case 0:
		case ' ':
		case 'a':
			requestString = "'ZFRE','" + BsmConnection.loginName + "','" + Antrag.escapeQuotes(appState.userName)
					+ "','DE10'";
			break;
		}

		Intent intent = new Intent(appContext, dmsl.class);
		appContext.startActivity(intent);
		pendingAction = 'a';
	}

	/**
	 * Show version and identifier information
	 */
	private void showInfoDialog() {
		AppInfo appInfo = new AppInfo(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The last part of the changes page name is profileType cast to a char, so 101 gives 'e'.
		String infoString = "ZMS Online Client " + appInfo.getVersionText() + " " + appInfo.versionCode() + "\n"
			+ "Installiert:" + installDate + "\n"
			+ "Server:" + serverDate + "\n"
			+ "Karte:" + DeviceIdentifier.hexId + "\n"
			+ "Profil:" + savedProfile + "\n"
			+ "kaArt:" + appState.cardType + "\n"
			+ "Mac:" + DeviceIdentifier.macAddress + "\n"
			+ "Sim:" + DeviceIdentifier.imei + "\n"
			+ "SSAID:" + DeviceIdentifier.androidId + "\n"
			+ "Display:" + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + " Dpi:"
			+ displayMetrics.densityDpi;

		builder
			.setTitle(R.string.show_info)
			.setMessage(infoString)
			.setPositiveButton(android.R.string.ok, null)
			.setNeutralButton("\u00c4nderungen", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Help.configure("ZMS Online Dokumentation",
							"https://vendor.example/download/dokumentation/ZMSOnline/03"
							+ (char) appState.profileType + ".html", false);
					startActivity(new Intent(AC100.this, Help.class));
				}
			})
			.show();
	}

	/**
	 * Refresh status from server when online
	 */
	private void refreshStatus() {
		// A new task is started for every refresh; IllegalStateException from execute is ignored.
		// Offline, the panel shows the offline state at once.
		networkMonitor.isConnected();
		if (NetworkReceiver.connected) {
			try {
				new ServerStatusTask().execute(new String[0]);
			} catch (IllegalStateException e) {
			}
		} else {
			statusValues[0] = "Offline";
			statusLabels[0] = "aktueller Status";
			statusKind = 5;
			updateStatusPanel();
			postMessage(0);
		}
	}

	/**
	 * Load key map of a page from the server
	 */
	private boolean loadKeyMap(int index) {
		boolean ok = true;
		// Makes the page the current key map as a side effect. The reply must echo the request
		// type, spacer and suffix; on a mismatch every command is blanked, so the page draws no
		// buttons.
		blankPage = true;
		currentKeyMap = keyMaps[index];
		currentKeyMap.requestType = "AK";
		currentKeyMap.requestSpacer = blankSpacer;
		currentKeyMap.requestSuffix = keySuffixes[index];
		currentKeyMap.requestDate = FormatUtil.todayYmd();
		BsmConnection.acquireLock();
		int r = currentKeyMap.exchange(26, 1);
		BsmConnection.releaseLock();
		if (r != 0 || currentKeyMap.requestType.compareTo("AK") != 0
				|| currentKeyMap.requestSpacer.compareTo(blankSpacer) != 0
				|| currentKeyMap.requestSuffix.compareTo(keySuffixes[index]) != 0) {
			currentKeyMap.errorMessage = "AK" + blankSpacer + keySuffixes[index] + FormatUtil.todayYmd();
			for (int i = 0; i < currentKeyMap.commands.length; i++) {
				currentKeyMap.commands[i] = " ";
			}
			showFeedback('f', "Fehler beim lesen Knopfbelegung ZMSAK " + currentKeyMap.errorMessage, 10000L);
			ok = false;
		}
		postMessage(0);
		return ok;
	}

	private String keyMapFileName(int index) {
		// Page 0 uses profile + ".ak" and page n uses profile + ".ak" + n, so "default" page 2
		// gives "default.ak2".
		if (index == 0)
			return savedProfile + ".ak";
		return savedProfile + ".ak" + index;
	}

	/**
	 * Load key map of a page from local file
	 */
	private boolean loadKeyMapFile(int index) {
		String filename = keyMapFileName(index);
		// Makes the page the current key map; callers choose the page afterwards.
		currentKeyMap = keyMaps[index];
		try {
			currentKeyMap.responseBuffer.clear();
			FileInputStream fis = openFileInput(filename);
			fis.read(currentKeyMap.responseBuffer.array(), 0, currentKeyMap.responseBuffer.limit());
			fis.close();
		} catch (IOException e) {
			showFeedback('f', "Tastaturbelegung '" + filename + "' noch nicht vorhanden", appState.feedbackDuration);
			return false;
		}
		currentKeyMap.readFields();
		return true;
	}

	/**
	 * Save key map of a page to local file
	 */
	private boolean saveKeyMap(int index) {
		String filename = keyMapFileName(index);
		// Writes the buffer as received, the same bytes loadKeyMapFile parses.
		currentKeyMap = keyMaps[index];
		try {
			FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE);
			fos.write(currentKeyMap.responseBuffer.array(), 0, currentKeyMap.responseBuffer.limit());
			fos.close();
			return true;
		} catch (IOException e) {
			showFeedback('f', "Error Saving :" + filename + " " + e, appState.feedbackDuration);
			return false;
		}
	}

	public static void openVideo(String param) {
		Intent intent = new Intent(appContext, playVideo.class);
		appContext.startActivity(intent);
	}

	public static final void callNumber(String number) {
		// Without call permission, asks for it with request code 133 and returns. The call is not
		// placed; onRequestPermissionsResult ignores the answer.
		if (ContextCompat.checkSelfPermission(appContext,
				"android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) appContext,
					new String[] { "android.permission.CALL_PHONE" }, 133);
			return;
		}
		appContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	/*
	 * Show gps state and last position
	 */
	private void showGpsStatus() {
		String s;
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		int i = 0, j = 0;
		if (!gpsEnabled) 
			s = "Gps ist inaktiv";
		else if (gpsStatus == null)
			s = "Noch kein GPS Status vorhanden, Position Service bitte erst einschalten.";
		else {
			// Every satellite reported counts as active, and those used in the fix are counted
			// separately. Time to first fix is shown in seconds.
			for (int k = 0; k < gpsStatus.getSatelliteCount(); k++) {
				i++; // aktive Satelliten
				if (gpsStatus.usedInFix(k)) {
					j++;
				}
			}

			s = "Akt  Satelliten: " + i
				+ "\nUsed Satelliten: " + j
				+ "\nZeit zum Fix: " + timeToFirstFix / 1000;
			if (location != null) {
				long lastGpstime = location.getTime();

				// Seconds within the minute come from the remainder modulo 60000 ms divided by
				// 1000.
				s += "\n\nLetzte Position:"
					+ "\nUhrzeit:" + FormatUtil.formatDateTime(lastGpstime) + ":" + (lastGpstime % 60000L) / 1000L
					+ "\nBreite : " + location.getLatitude()
					+ "\nL\u00e4nge  : " + location.getLongitude()
					+ "\nH\u00f6he   : " + location.getAltitude()
					+ "\nSpeed  : " + location.getSpeed()
					+ "\nGenauigkeit : " + location.getAccuracy();
			}
		}

		new AlertDialog.Builder(this)
			.setTitle("GPS Status")
			.setMessage(s)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * Open mail activity, stop mail polling
	 */
	private void openMail() {
		// The mail poll is removed from the same view it was posted on; startupRunnable posts it
		// again on return.
		if (mailPollScheduled) {
			mailImage.removeCallbacks(mailPollRunnable);
			mailPollScheduled = false;
		}
		suppressRefresh = true;
		startActivity(new Intent(this, MailSend.class));
	}

	private void registerSensors() {
		Boolean supported = false;
		if (orientationSensor != null)
			supported = sensorManager.registerListener(sensorListener, orientationSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		// Without an orientation sensor, or when registration fails, the heading stays at 0.
		if (!supported) {
			showToast("Orientation Service nicht verf\u00fcgbar");
			compassHeading = 0;
		}
	}

	private void stopGps() {
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorListener);
		// The position service is stopped under the connection lock, and the flags are cleared so
		// onPause may log out again.
		BsmConnection.acquireLock();
		stopService(gpsIntent);
		BsmConnection.releaseLock();

		gpsActive = false;
		gpsWaiting = false;
	}
}
