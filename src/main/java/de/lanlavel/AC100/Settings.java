/*
 * Edits the shared profile object AC100.appState through one of three layouts, chosen in onCreate
 * by profileType: 101 (Enterprise), 102 (Free) or 115 (Small Business). One click listener
 * dispatches on view id. Its save paths copy widget text into the profile, call
 * settings.save(profileName, profileType) and finish. Profile 115 also reads and writes firm and
 * order records through exchange calls and fetches order and staff lists through DmslRequest, each
 * call wrapped in BsmConnection.acquireLock/releaseLock. AC100.pendingAction and
 * AC100.requestString are set before closing for the calling activity to act on.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import app.codec.FormatUtil;
import app.weltaria.ConfigRecord;
import app.weltaria.RecordFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Settings derives from Activity and shows the settings layout that fits the version of the app
 * (Enterprise, Free or Small Business). The entries are saved in the app settings.
 */

public class Settings extends Activity {

	/**
	 * Set to this activity in onCreate and used as the Context for the sort dialog and the order
	 * and staff list adapters; being static, it keeps the last created instance.
	 */
	private static Context appContext; // Kontext for messages
	/**
	 * Index i matches colorRadios[i], which onCreate binds to R.id.setFarb0 + i; selectColorRadio
	 * maps the stored name back to its index and falls back to index 0 for a name not in this
	 * table.
	 */
	private static final String[] colorCodes = { "  ", "bl", "gr", "hb", "pa", "rh", "ro", "sw" };
	/**
	 * The relocation fields are copied here in onStop and written back in onCreate, so typed text
	 * survives the activity being destroyed and created again.
	 */
	private static String savedKarte;
	private static String savedIdNummer;

	/**
	 * The same object as AC100.appState, not a copy: checkbox and radio clicks change it at once,
	 * even if the user then leaves through a cancel button.
	 */
	private ProfileData settings;
	private String profileName;
	private View relocatePanel;
	private View colorPanel;
	private View posSerPanel;
	private View orderPanel;
	private View orderWorkPanel;
	private View orderCustomerPanel;
	/**
	 * Parallel arrays of four, bound only for profile 115; indices 0 to 3 match the tabs
	 * setSmKarte, setSmFirma, setSmKunden and setSmMitarbeiter.
	 */
	private View[] sectionPanels;
	private View[] sectionTabs;
	private View tempView;
	/**
	 * The panel now visible; click handlers compare against it to decide which other panels to
	 * hide, and showSection hides it before showing the target.
	 */
	private View currentPanel;
	private InputMethodManager inputManager;
	/**
	 * The setFreeFarben button; its label always names the panel it would switch to next.
	 */
	private Button toggleButton;

	// General fields
	private RadioButton[] colorRadios = new RadioButton[8];
	/**
	 * Index 0 stands for cardType 's', 1 for 'm' and 2 for every other value; see
	 * selectDeviceRadio.
	 */
	private RadioButton[] deviceRadios = new RadioButton[3];
	private EditText firmNrField;
	private EditText firmNumberField;
	private EditText userNameField;
	private EditText timerField;
	private EditText serverField;
	private EditText portField;
	private CheckBox posSerCheck;
	private CheckBox speechCheck;
	private EditText oldCardField;
	private EditText idNumberField;

	// Firm passcode fields
	private EditText firmaPasscodeField;
	private EditText firmaMasterField;
	private EditText masterPasscodeField;

	// Free Settings Fields
	private EditText timeTypeField;
	/**
	 * Backs timeTypeAdapter, so every change must be followed by notifyDataSetChanged;
	 * saveTimeTypes copies it into settings.entries.
	 */
	private ArrayList<String> timeTypes;
	private ListView timeTypeList;
	private ArrayAdapter<String> timeTypeAdapter;
	private View timeTypePanel;
	/**
	 * Index of the entry shown in timeTypeField; set by a list click, by new, delete and sort, and
	 * used by ok and delete.
	 */
	private int selectedTimeTypeIndex = 0;

	// Small Settings fields
	private EditText firmPasscodeField;
	/**
	 * Set by checkFirmData, which sets it true on a match with the master passcode and also
	 * whenever the firm check fails; it gates the firm, customer and staff tabs.
	 */
	private boolean isMasterUser = false;

	// Small Settings Firm sub section
	private EditText firmNameField;
	private EditText firmName2Field;
	private EditText firmStreetField;
	private EditText firmZipField;
	private EditText firmCityField;
	private EditText firmEmailField;

	private EditText firmBankCodeField;
	private EditText firmBankField;
	private EditText firmAccountField;

	private EditText orderNumberField;
	private EditText orderCustomerField;
	private EditText orderPlaceField;
	private EditText orderTextField;
	private EditText orderWorkField;

	/**
	 * Four base62 characters of settings.company, set by showSection for tabs 2 and 3; it starts
	 * every order number and staff number and is sent with the list requests.
	 */
	private String firmPrefix;
	/**
	 * Order number = firmPrefix + segmentOne (4 digits) + segmentTwo (4) + segmentThree (2), 14
	 * characters in all; loadOrder sets the segments and openOrderOfType reads and replaces them.
	 */
	private String segmentOne;
	private String segmentTwo;
	private String segmentThree;

	/**
	 * Both are created only for profile 115, so only its code paths may touch them.
	 */
	private ConfigRecord firmRecord;
	private RecordFrame orderRecord;

	// Staff fields
	private EditText staffNumberField;
	private EditText staffNameField;
	private EditText staffCardField;
	private EditText staffIssueDateField;

	// staff data shown in the staff fields
	private String staffNumberText;
	private String staffCardText;
	private String staffNameText;
	private String staffIssueText;

	/**
	 * Replaced by a new list on each load. Staff rows use fields[0] number, [2] card, [3] name and
	 * [4] issue date; order rows use fields[6] as the key for loadOrder.
	 */
	private ArrayList<RecordSet> staff;
	private ArrayList<RecordSet> orders;

	private MemberAdapter staffAdapter;
	private SmauListAdapter orderAdapter;
	private DmslRequest server;

	private ListView staffList;
	private ListView orderList;

	/**
	 * Shared by order selection, staff selection and the scan in prepareNewStaff, so it holds
	 * whichever row was touched last.
	 */
	private RecordSet selectedItem;
	private CheckBox activeCheck;
	/**
	 * Public and static; loadStaffList resets the staff index to -1 until a row is picked.
	 */
	public static int selectedStaffIndex;
	public static int selectedOrderIndex;

	/**
	 * Plain String.compareTo, so the order is by UTF-16 code unit and case-sensitive: "Zeit" sorts
	 * before "arbeit".
	 */
	Comparator<String> timeTypeComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	};

	/**
	 * setListViewHeight calculates the correct height for the list. A list that is too small does not
	 * display all entries, a list that is too large may overlay other fields.
	 * 
	 * @param listView ListView the list object
	 */
	public static void setListViewHeight(ListView listView) {
		// Get the ListView's adapter
		ListAdapter listAdapter = listView.getAdapter();
		// No adapter yet: the list keeps its current height.
		if (listAdapter == null) {
			// If ListView items are not there yet
			return;
		}
		// else proceed
		// Get the list width
		int totalWidth = listView.getWidth();
		// Set a measure spec for Children listview items
		int widthSpec = View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.AT_MOST);

		// Each row is built fresh with getView(i, null, ...) and measured at most as wide as the
		// list, with no height limit. Example: three rows of 40 px and a divider of 2 give 120 + 2
		// * 2 = 124.
		int sumY = 0;
		// List items are added up to the total display height
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// Reload the listView using the given widthSpec
			View listItem = listAdapter.getView(i, null, listView);
			// measure must run before getMeasuredHeight, which is 0 on a view that has never been
			// measured.
			listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			sumY += listItem.getMeasuredHeight();
		}

		// Get total height of all items considering the divider.
		int totalHeight = sumY + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

		// Set list height
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Eight pixels are added on top, so the example gives 132; with zero rows the divider term
		// is negative and the height is 8 minus one divider height.
		params.height = totalHeight + 8;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * openOrderOfType opens a unique order based on the requested type. Based on the requested type the data
	 * is returned in the unique segments "segmentXXX" that are used, also for displaying the order. The
	 * orderRecord contains the rest of the data.
	 * 
	 * @param type char desired order number type KUNDEN='k', POSITION='p', AUFTRAG='a',
	 * @return int Result of exchange
	 */
	private int openOrderOfType(char type) {
		// Finds the next free order number in the firm's range for type 'k' (new first segment),
		// 'a' (new second segment under the current first) or 'p' (new third segment under the
		// current first two); 'a' and 'p' read the segments left by loadOrder or an earlier call.
		int result;
		// Builds the highest key inside the wanted range, e.g. for 'a' with segmentOne 0003 the
		// probe is prefix 0003 9999 01; types other than 'k', 'a' and 'p' leave the segments as
		// they are.
		switch (type) {
		// ------------- KUNDENNUMMER -----------
		case 'k':
			segmentOne = "9999";
			segmentTwo = "0001";
			segmentThree = "01";
			break;
		case 'a':
			segmentTwo = "9999";
			segmentThree = "01";
			break;

		case 'p':
			segmentThree = "99";
			break;
		}
		// The receiver id and sequence number are blank-filled to fixed widths of 20 and 4
		// characters before the exchange.
		orderRecord.orderNumber = firmPrefix + segmentOne + segmentTwo + segmentThree;
		orderRecord.receiverId = "                    ";
		orderRecord.sequenceNo = "    ";
		// The shared connection lock is held only around each exchange, never around the UI work
		// between them.
		BsmConnection.acquireLock();
		result = orderRecord.exchange(26, 2);
		BsmConnection.releaseLock();
		// Continues only if exchange 26 succeeds and the returned number still starts with this
		// firm's prefix; otherwise the firm has no order yet and the else branch creates the first
		// one.
		if ((result == 0) && (firmPrefix.equals(orderRecord.orderNumber.substring(0, 4)))) {
			BsmConnection.acquireLock();
			result = orderRecord.exchange(22, 2);
			BsmConnection.releaseLock();
			// If exchange 22 fails or leaves the firm's range, the base falls back to prefix 0001
			// 0001 01, so 'k' then yields first segment 0002.
			if ((result != 0) || (!firmPrefix.equals(orderRecord.orderNumber.substring(0, 4)))) {
				orderRecord.clearRecord();
				orderRecord.orderNumber = firmPrefix + "0001000101";
			}
			// Increments the segment for the type from the number returned by the exchange.
			// Example with returned 0003 0002 05: 'k' gives 0004 0001 01, 'a' gives 0003 0003 01
			// and 'p' gives 0003 0002 06.
			switch (type) {
			case 'k':
				segmentOne = FormatUtil.incrementDigits(orderRecord.orderNumber.substring(4, 8));
				segmentTwo = "0001";
				segmentThree = "01";

				break;

			case 'a':
				segmentOne = orderRecord.orderNumber.substring(4, 8);
				segmentTwo = FormatUtil.incrementDigits(orderRecord.orderNumber.substring(8, 12));
				segmentThree = "01";
				break;

			case 'p':
				segmentOne = orderRecord.orderNumber.substring(4, 8);
				segmentTwo = orderRecord.orderNumber.substring(8, 12);
				segmentThree = FormatUtil.incrementDigits(orderRecord.orderNumber.substring(12, 14));
				break;
			}
			// The new order exists only in memory, with status "A" and creation stamps; saveOrder
			// inserts it.
			orderRecord.orderNumber = firmPrefix + segmentOne + segmentTwo + segmentThree;
			orderRecord.status = "A";
			int orderNumber = FormatUtil.parseIntOrZero(orderRecord.orderNumber.substring(4, 14));
			// The secondary key is prefix + the 10-digit number in base62, six characters;
			// loadOrder later fetches by this key, taken from fields[6] of a list row.
			orderRecord.recordType = firmPrefix + FormatUtil.toBase62(orderNumber, 6);
			orderRecord.createdAt = FormatUtil.currentMinutes();
			orderRecord.createdBy = "AC10";
		} else {
			// No order in range: a record with status "S", number prefix 9999999999 and key prefix
			// zzzzzz is inserted with opcode 17, then the in-memory record becomes prefix 0001
			// 0001 01 with status "A".
			orderRecord.clearRecord();
			orderRecord.status = "S";
			orderRecord.orderNumber = firmPrefix + "9999999999";
			orderRecord.recordType = firmPrefix + "zzzzzz";

			// If this insert fails the method returns the error at once and leaves the segments
			// unchanged.
			BsmConnection.acquireLock();
			result = orderRecord.exchange(17, 1);
			BsmConnection.releaseLock();
			if (result != 0) {
				showMessage("Fehler beim Anlegen Default Auftrag:" + orderRecord.orderNumber.trim()
						+ " " + BsmConnection.errorMessage);
				return result;
			}
			// The first order is not inserted here; saveOrder writes it once the user saves.
			orderRecord.status = "A";
			orderRecord.orderNumber = firmPrefix + "0001000101";
			int orderNumber = FormatUtil.parseIntOrZero(orderRecord.orderNumber.substring(4, 14));
			orderRecord.recordType = firmPrefix + FormatUtil.toBase62(orderNumber, 6);
			segmentOne = "0001";
			segmentTwo = "0001";
			segmentThree = "01";
		}
		return result;
	}

	/**
	 * Every button, checkbox and radio of the three layouts uses this listener. Cases ending in
	 * break fall through to the redraw block at the end, while cases ending in return skip it.
	 */
	public View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			int result;

			switch (arg0.getId()) {
			case R.id.setEnterGps:
				// Other panels are hidden only when switching, so a second tap just redraws and
				// refocuses the interval field.
				if (currentPanel != posSerPanel) {
					colorPanel.setVisibility(View.GONE);
					relocatePanel.setVisibility(View.GONE);
				}
				currentPanel = posSerPanel;
				posSerPanel.setVisibility(View.VISIBLE);
				posSerPanel.invalidate();
				colorPanel.invalidate();
				relocatePanel.invalidate();
				gpsIntervalField.requestFocus();
				return;

			case R.id.setFreeGps:
				if (currentPanel != posSerPanel) {
					timeTypePanel.setVisibility(View.GONE);
					colorPanel.setVisibility(View.GONE);
					relocatePanel.setVisibility(View.GONE);
					toggleButton.setText("Zeitart");
				}
				currentPanel = posSerPanel;
				posSerPanel.setVisibility(View.VISIBLE);
				break;

			case R.id.setFreePosSerAkt:
			case R.id.setEnterPosSerAkt:
			case R.id.setSmPosSerAkt:
				// Only the in-memory flag changes here; it reaches storage when a save path calls
				// settings.save.
				if (posSerCheck.isChecked()) {
					settings.gpsMode = 1;
				} else {
					settings.gpsMode = 0;
				}
				return;
			case R.id.setFreeSpeechAkt:
			case R.id.setEnterSpeechAkt:
			case R.id.setSmSpeechAkt:
				if (speechCheck.isChecked()) {
					settings.speechEnabled = 1;
				} else {
					settings.speechEnabled = 0;
				}
				return;
			case R.id.setFarb0:
				// Each color case stores the code with the radio's index, then resyncs all radios
				// so only that one stays checked.
				settings.colorModelName = colorCodes[0];
				selectColorRadio();
				return;
			case R.id.setFarb1:
				settings.colorModelName = colorCodes[1];
				selectColorRadio();
				return;
			case R.id.setFarb2:
				settings.colorModelName = colorCodes[2];
				selectColorRadio();
				return;
			case R.id.setFarb3:
				settings.colorModelName = colorCodes[3];
				selectColorRadio();
				return;
			case R.id.setFarb4:
				settings.colorModelName = colorCodes[4];
				selectColorRadio();
				return;
			case R.id.setFarb5:
				settings.colorModelName = colorCodes[5];
				selectColorRadio();
				return;
			case R.id.setFarb6:
				settings.colorModelName = colorCodes[6];
				selectColorRadio();
				return;
			case R.id.setFarb7:
				settings.colorModelName = colorCodes[7];
				selectColorRadio();
				return;
			case R.id.setSim:
				// The card type is stored as a char; selectDeviceRadio shows 's' at index 0, 'm'
				// at 1 and any other value at 2.
				settings.cardType = 's';
				selectDeviceRadio();
				return;
			case R.id.setMac:
				settings.cardType = 'm';
				selectDeviceRadio();
				return;
			case R.id.setAid:
				settings.cardType = 'a';
				selectDeviceRadio();
				return;

			case R.id.setFreeUmmelden:
			case R.id.setEnterUmmelden:
				// Relocation builds the request 'ZFRU', login name, old card and id number; the
				// string ends with a comma and an open quote and nothing after it. pendingAction
				// 'u' tells the caller to act on it after finish.
				AC100.requestString = "'ZFRU','" + BsmConnection.loginName + "','"
						+ oldCardField.getText().toString() + "','"
						+ idNumberField.getText().toString() + "','";
				AC100.pendingAction = 'u';
				// The settings are saved with the method that fits the layout; an unknown profile
				// type closes without saving.
				switch (settings.profileType) {
				case 101:
					saveSettings();
					closeSettings();
					break;

				case 102:
					saveTimeTypes();
					closeSettings();
					break;

				case 115:
					saveSmallSettings();
					closeSettings();
					break;

				default:
					closeSettings();
					break;
				}
				return;


			case R.id.setFreeFarben:
				relocatePanel.setVisibility(View.GONE);
				posSerPanel.setVisibility(View.GONE);
				// Toggles between the time type list and the color panel; moving to colors resyncs
				// the radios, because in the Free layout the radios are not synced in onCreate.
				if (currentPanel == timeTypePanel) {
					timeTypePanel.setVisibility(View.GONE);
					colorPanel.setVisibility(View.VISIBLE);
					currentPanel = colorPanel;
					toggleButton.setText("Zeitart");
					selectColorRadio();
				} else {
					timeTypePanel.setVisibility(View.VISIBLE);
					colorPanel.setVisibility(View.GONE);
					currentPanel = timeTypePanel;
					toggleButton.setText("Farben");
				}
				break;

			case R.id.setFreeAbbruch:
			case R.id.setSmallAbbruch:
			case R.id.setEnterAbbruch:
			case R.id.setSmMaErledigt:
				// These only close: nothing is written to storage, but clicks already applied to
				// the shared settings object stay in memory.
				closeSettings();
				return;

			case R.id.setFreeSpeichern:
				saveTimeTypes();
				// Free save sets pendingAction 'a' for the caller.
				AC100.pendingAction = 'a';
				closeSettings();
				return;

			case R.id.setEnterUmzug:
				if (currentPanel != relocatePanel) {
					colorPanel.setVisibility(View.GONE);
					posSerPanel.setVisibility(View.GONE);
				}
				currentPanel = relocatePanel;
				relocatePanel.setVisibility(View.VISIBLE);
				posSerPanel.invalidate();
				colorPanel.invalidate();
				relocatePanel.invalidate();
				oldCardField.requestFocus();
				return;

			case R.id.setFreeUmzug:
				if (currentPanel != relocatePanel) {
					timeTypePanel.setVisibility(View.GONE);
					colorPanel.setVisibility(View.GONE);
					posSerPanel.setVisibility(View.GONE);
					toggleButton.setText("Zeitart");
				}
				currentPanel = relocatePanel;
				relocatePanel.setVisibility(View.VISIBLE);
				break;

			case R.id.setZaNeu:
				// neu
				timeTypes.add(timeTypeField.getText().toString());
				timeTypeAdapter.notifyDataSetChanged();
				timeTypeList.invalidate();
				selectedTimeTypeIndex = timeTypes.size() - 1;
				timeTypeField.setText(timeTypes.get(selectedTimeTypeIndex));
				return;

			case R.id.setZaOk:
				// ok
				timeTypes.set(selectedTimeTypeIndex, timeTypeField.getText().toString());
				timeTypeAdapter.notifyDataSetChanged();
				timeTypeList.invalidate();
				return;

			case R.id.setZaEntf:
				// entf: only the last entry is removed, others are blanked
				if ((selectedTimeTypeIndex > 1) && (timeTypes.size() == (selectedTimeTypeIndex + 1))) {
					timeTypes.remove(selectedTimeTypeIndex);
					timeTypeList.invalidate();
					selectedTimeTypeIndex = timeTypes.size() - 1;
				} else {
					timeTypes.set(selectedTimeTypeIndex, " "); // replaced
				}
				timeTypeField.setText(timeTypes.get(selectedTimeTypeIndex));
				timeTypeAdapter.notifyDataSetChanged();
				return;

			case R.id.setSmAuErledigt:
			case R.id.setSmFaErledigt:
				closeSettings();
				return;

			case R.id.setSmAuAuftragNeu:
				result = openOrderOfType('a');
				// On success the new number and the cleared fields are shown, and focus and
				// keyboard go to the field of the segment just started.
				if (result == 0) {
					showOrderFields();
					currentPanel.invalidate();
					orderPanel.requestFocus();
					inputManager.showSoftInput(orderPanel, InputMethodManager.SHOW_FORCED);
				}
				return;

			case R.id.setSmAuKundeNeu:
				result = openOrderOfType('k');
				if (result == 0) {
					showOrderFields();
					currentPanel.invalidate();
					orderCustomerPanel.requestFocus();
					inputManager.showSoftInput(orderCustomerPanel, InputMethodManager.SHOW_FORCED);
				}
				return;

			case R.id.setSmAuPosNeu:
				result = openOrderOfType('p');
				if (result == 0) {
					showOrderFields();
					currentPanel.invalidate();
					orderWorkPanel.requestFocus();
					inputManager.showSoftInput(orderWorkPanel, InputMethodManager.SHOW_FORCED);
				}
				return;

			case R.id.setSmAuSpeichern:
				// After a save the list is reloaded from the server, so the new order appears in
				// it.
				if (saveOrder() == 0) {
					showMessage("Auftrag gespeichert");
					loadOrderList();
					orderCustomerField.requestFocus();
				}
				return;

			case R.id.setSmallSpeichern:
				saveSmallSettings();
				// On a failed firm check the activity stays open and pendingAction goes back to '
				// '; on success 'm' or 's' reports whether the user is master.
				if (checkFirmData()) {
					if (isMasterUser) {
						AC100.pendingAction = 'm';
						closeSettings();
						return;
					} else {
						AC100.pendingAction = 's';
						closeSettings();
						return;
					}
				}
				AC100.pendingAction = ' ';
				return;

			case R.id.setEnterSpeichern:
				saveSettings();
				closeSettings();
				return;

			case R.id.setSmKarte:
				showSection(0);
				return;
			case R.id.setSmFirma:
				// Tabs 1 to 3 open only for a master user; tab 0 is always open.
				if (isMasterUser) {
					showSection(1);
				} else {
					showMessage("Firmendaten sind nur als Master User möglich");
				}
				return;
			case R.id.setSmKunden:
				if (isMasterUser) {
					showSection(2);
				} else {
					showMessage("Kundendaten nur sind als Master User möglich");
				}
				return;
			case R.id.setSmMitarbeiter:
				if (isMasterUser) {
					showSection(3);
				} else {
					showMessage("Mitarbeiter Daten sind nur als Master User möglich");
				}
				return;

			case R.id.setSmRegister:
				if (validateFirmInput() != 0) {
					return;
				}
				// Company 0 means no firm is registered yet: a firm number is reserved first and
				// the record is inserted ('n'); otherwise the existing firm is updated ('u').
				char registerMode = 'u';
				result = 0;
				// neu
				if (settings.company == 0) {
					registerMode = 'n';
					result = updateFirmCounter();
				}

				if (result == 0) {
					result = saveFirmRecord(registerMode);
					if (result == 0) {
						showMessage("Firmendaten erfolgreich registriert");
					}
				} else {
					settings.company = 0;
				}
				// saveFirmRecord may have changed company, site and tenant, so the fields are
				// refreshed from settings on success and on failure alike.
				firmNumberField.setText("" + settings.company);
				firmNrField.setText("" + settings.company);
				firmPasscodeField.setText("" + settings.site);
				masterPasscodeField.setText("" + settings.tenant);
				return;

			case R.id.setSmMaNeu:
				// Fills the staff fields with the next number and card id; nothing is sent until
				// the login button is pressed.
				prepareNewStaff();
				staffNameField.requestFocus();
				staffNameField.selectAll();
				inputManager.showSoftInput(staffNameField,
						InputMethodManager.SHOW_FORCED);
				return;

			case R.id.setSmMaAnmelden:
				// The typed name is taken before the request is built, since startServerLogin
				// reads staffNameText.
				staffNameText = staffNameField.getText().toString();
				startServerLogin();
				return;

			case R.id.setSmMaFreigeben:
				// The staff number is passed as selection here and as ignore for Sperren; both
				// become the last two fields of the 'LKART' request.
				loadStaffList(staffNumberText, " ");
				return;

			case R.id.setSmMaSperren:
				loadStaffList(" ", staffNumberText);
				return;

			default:
				return;
			}

			// Reached only by the Free layout cases that break, so timeTypePanel and toggleButton
			// are bound.
			toggleButton.invalidate();
			timeTypePanel.invalidate();
			colorPanel.invalidate();
			relocatePanel.invalidate();
			posSerPanel.invalidate();
		}

		private void startServerLogin() {
			// Request id 18 selects the caption slot and the string 'ZFRE' with card, name,
			// tenant, company and site is handed over in static AC100 fields. Only the name is
			// escaped for quotes; request code 1 makes onActivityResult reload the staff list.
			AC100.currentRequestId = 18;
			// set title
			AC100.currentKeyMap.captions[AC100.currentRequestId] = "Server Anmeldung";
			// login request
			AC100.requestString = "'ZFRE','Asma" + staffCardText + "','" + Antrag.escapeQuotes(staffNameText)
					+ "','DE10','" + settings.tenant + "','"
					+ settings.company + "','" + settings.site
					+ "'";
			// The login runs in its own activity; this method returns at once.
			Intent intent = new Intent(AC100.appContext, dmsl.class);
			startActivityForResult(intent, 1);
		}
	};

	/**
	 * Reads the current key first with exchange 5: a hit means the order exists and is updated
	 * with opcode 13, a miss means it is inserted with 17.
	 */
	private int saveOrder() {
		int result;
		int opcode;

		// an existing order is updated, a new one is inserted
		BsmConnection.acquireLock();
		// The read comes before the fields are copied so that the record it loads cannot overwrite
		// the user's edits.
		result = orderRecord.exchange(5, 1);
		BsmConnection.releaseLock();
		if (result == 0) {
			opcode = 13;
		} else {
			opcode = 17;
		}

		// The form is copied in; the checkbox maps to status "A" or "S", and kind "P" and sub code
		// "00" are fixed.
		orderRecord.customer = orderCustomerField.getText().toString();
		orderRecord.place = orderPlaceField.getText().toString();
		orderRecord.titleOne = orderTextField.getText().toString();
		orderRecord.work = orderWorkField.getText().toString();
		orderRecord.status = (activeCheck.isChecked()) ? "A" : "S";
		orderRecord.kind = "P";
		orderRecord.subCode = "00";

		// Creation stamps are set only on insert, change stamps only on update, so an update keeps
		// the original creator.
		if (opcode == 17) {
			orderRecord.createdAt = FormatUtil.currentMinutes();
			orderRecord.createdBy = "AC10";
			orderRecord.changedAt = 0;
			orderRecord.changedBy = "    ";
		} else {
			orderRecord.changedAt = FormatUtil.currentMinutes();
			orderRecord.changedBy = "AC10";
		}

		// The lock is taken again for the write; between the two exchanges it is free.
		BsmConnection.acquireLock();
		result = orderRecord.exchange(opcode, 1);
		BsmConnection.releaseLock();
		if (result != 0) {
			showMessage("Fehler beim Eintragen des Auftrages:" + orderRecord.orderNumber + "Error:"
					+ BsmConnection.errorMessage);
		}
		return result;
	}

	private void showSection(int target) {
		// Hides the old panel, then marks only the target tab with the settingstabs drawable and
		// paints the other three white.
		currentPanel.setVisibility(View.GONE);
		for (int i = 0; i < 4; ++i) {
			if (i != target) {
				sectionTabs[i].setBackgroundColor(Color.WHITE);
			} else {
				sectionTabs[i].setBackgroundResource(R.drawable.settingstabs);
			}
			sectionTabs[i].invalidate();

		}
		// target must be 0 to 3. onCreate calls this with 0 before the order and staff widgets are
		// bound, which works only because tabs 2 and 3 are the ones that use them.
		currentPanel = sectionPanels[target];
		currentPanel.setVisibility(View.VISIBLE);
		// Tabs 2 and 3 recompute firmPrefix from the current company number, so a company changed
		// on tab 1 takes effect on the next switch, then load their list and scroll to the top.
		if (target == 2) {
			firmPrefix = FormatUtil.toBase62(settings.company, 4);
			loadOrderList();
			showOrderFields();
			View scrollView = findViewById(R.id.setSmAuScroll);
			scrollView.setVerticalScrollBarEnabled(true);
			scrollView.setScrollbarFadingEnabled(false);
			scrollView.scrollTo(0, 0);

		}
		if (target == 3) {
			firmPrefix = FormatUtil.toBase62(settings.company, 4);
			loadStaffList(" ", " ");
			showStaffFields();
			View scrollView = findViewById(R.id.setSmMaScroll);
			scrollView.setVerticalScrollBarEnabled(true);
			scrollView.setScrollbarFadingEnabled(false);
			scrollView.scrollTo(0, 0);
		}
	}

	private boolean checkFirmData() {
		// Reads the firm record for settings.company and checks the firm passcode against
		// settings.site and the master passcode against settings.tenant; returns true only when
		// the record exists, company is not 0 and the passcode matches.
		boolean retValue = true;

		BsmConnection.acquireLock();
		// The key is the company number padded to 8 characters; company 0 reads firm record 0.
		firmRecord.recordId = FormatUtil.padNumber(settings.company, 8);
		int result = firmRecord.exchange(4, 1);
		BsmConnection.releaseLock();
		if (result != 0) {
			showMessage("Firmenstamm nicht vorhanden:" + firmRecord.recordId + " "
					+ firmRecord.recordCount);
			settings.company = 0;
			retValue = false;
		} else {

			// hintText and headerText are parsed after trimming; a non-numeric value becomes 0 and
			// then matches only a site or tenant of 0.
			if (settings.company != 0) {
				int passcode = 0;
				try {
					passcode = Integer.valueOf(firmRecord.hintText.trim());
				} catch (NumberFormatException nfe) {
				}
				int masterid = 0;
				try {
					masterid = Integer.valueOf(firmRecord.headerText.trim());
				} catch (NumberFormatException nfe) {
				}
				// On a passcode mismatch company becomes 0 and record 0 is read again, so
				// firmRecord no longer holds the rejected firm.
				if (passcode != settings.site) {
					showMessage("Firmennummer und/oder Passcode sind nicht korrekt");
					settings.company = 0;
					BsmConnection.acquireLock();
					firmRecord.recordId = FormatUtil.padNumber(settings.company, 8);
					result = firmRecord.exchange(4, 1);
					BsmConnection.releaseLock();
					retValue = false;
				}
				// This test also runs after a passcode mismatch, so the master message can appear
				// next to the error.
				if (masterid == settings.tenant) {
					showMessage("Sie sind Master für diese Firma");
					isMasterUser = true;
				} else {
					isMasterUser = false;
				}
			} else {
				showMessage("Zum Speichern bitte Firmennummer und Passcode korrekt eingeben");
				retValue = false;
			}
		}

		// Any failure clears the record fields and sets isMasterUser to true, which opens tabs 1
		// to 3 so a firm can be registered.
		if (retValue == false) {
			firmRecord.clearFields();
			isMasterUser = true;
		}
		return retValue;
	}

	private void prepareNewStaff() {
		// Finds the highest staff number by string compare, which is numeric order here because
		// all numbers share the prefix and have 12 characters.
		String lastNumber = firmPrefix + "00000000";
		for (int i = 0; i < staff.size(); ++i) {
			selectedItem = staff.get(i);
			if (lastNumber.compareTo(selectedItem.fields[0]) < 0) {
				lastNumber = selectedItem.fields[0];
			}
		}
		// The 8 digits after the prefix plus one give the running number, e.g. prefix + 00000007
		// gives 8.
		int number = FormatUtil.parseIntOrZero(lastNumber.substring(4, 12));
		++number;

		// card id: fixed prefix, firm number and running staff number
		long newCard = 0xBB00000000000000L;
		long issuer = (long) settings.company << 24;
		newCard += issuer + number;

		// The staff number is the whole 12-character string incremented, prefix included.
		staffNumberText = FormatUtil.incrementDigits(lastNumber);
		staffCardText = Long.toHexString(newCard);
		staffNameText = "Name bitte eingeben";
		
		staffIssueText = " ";

		showStaffFields();
	}

	/**
	 * updateFirmCounter reserves the next firm number in the public firm record 0.
	 * 
	 * @return int Result of exchange
	 */
	private int updateFirmCounter() {
		// Reserves a firm number: reads firm record 0 with exchange 5, increments its counter in
		// refText and writes it back with 13; saveFirmRecord('n') then uses refText as the new
		// firm's key.
		int result;
		BsmConnection.acquireLock();
		firmRecord.recordId = FormatUtil.padNumber(0, 8);
		result = firmRecord.exchange(5, 1);
		// Clear locally
		firmRecord.titleTwo = " ";
		// The text fields are blanked locally after the read while the lock is still held; they
		// are not sent back blank unless the write at the end carries them.
		firmRecord.titleThree = " ";
		firmRecord.zoneCode = " ";
		firmRecord.titleFour = " ";
		firmRecord.bodyText = " ";
		firmRecord.hintText = " ";
		firmRecord.headerText = " ";
		firmRecord.labelText = " ";
		firmRecord.captionText = " ";
		firmRecord.tagText = " ";
		BsmConnection.releaseLock();

		if (result != 0) {
			showMessage("Fehler beim lesen des Public Firmenstamm Satz 0:" + BsmConnection.errorMessage);
			return result;
		}

		// Integer.valueOf does not trim, so a refText with spaces or any non-digit restarts the
		// count at 0 and reserves 1.
		int newNumber = 0;
		try {
			newNumber = Integer.valueOf(firmRecord.refText);
		} catch (NumberFormatException nfe) {
		}
		++newNumber;
		// Example: refText "00000041" becomes "00000042"; changeCount is incremented along with
		// the stamps.
		firmRecord.refText = FormatUtil.padNumber(newNumber, 8);
		firmRecord.changedAt = FormatUtil.currentMinutes();
		firmRecord.changedBy = "AC10";
		firmRecord.changeCount++;
		BsmConnection.acquireLock();
		result = firmRecord.exchange(13, 1);
		BsmConnection.releaseLock();
		if (result != 0) {
			showMessage("Fehler beim update des Public Firmenstamm Satz 0:" + BsmConnection.errorMessage);
		}
		return result;
	}

	/**
	 * validateFirmInput copies firm name, email and passcodes into the firm record and checks them.
	 * 
	 * @return int 0 if the input is valid, 1 otherwise
	 */
	private int validateFirmInput() {
		// Copies name, email and both passcodes into firmRecord as it checks, so these values are
		// already in the record even when the check fails.
		int result;
		firmRecord.titleText = firmNameField.getText().toString();
		if (firmRecord.titleText.length() < 3) {
			showMessage("Bitte Firmenname eingeben");
			result = 1;
		} else {
			result = 0;
		}
		// The email check only asks for at least 8 characters, an "@" and a "."; it runs only when
		// the name passed.
		if (result == 0) {
			firmRecord.bodyText = firmEmailField.getText().toString();
			if (firmRecord.bodyText.length() < 8 || !firmRecord.bodyText.contains("@")
					|| !firmRecord.bodyText.contains(".")) {
				showMessage("Bitte eine gültige Email Adresse eingeben");
				result = 1;
			}
		}
		// Both passcodes are checked, so two messages can appear; digits are not required here,
		// saveFirmRecord parses them later.
		if (result == 0) {
			firmRecord.hintText = firmaPasscodeField.getText().toString();
			if (firmRecord.hintText.length() < 4) {
				showMessage("Bitte Passcode mindestens 4 Stellen eingeben");
				result = 1;
			}
			// The master passcode is copied even when the firm passcode is already too short.
			firmRecord.headerText = firmaMasterField.getText().toString();
			if (firmRecord.headerText.length() < 4) {
				showMessage("Bitte Master Passcode mindestens 4 Stellen eingeben");
				result = 1;
			}
		}
		return result;
	}

	/**
	 * saveFirmRecord writes the firm fields to the firm record, 'u' updates an existing firm, 'n'
	 * inserts a new one.
	 * 
	 * @param mode char 'u' update, 'n' new
	 * @return int Result of exchange
	 */
	int saveFirmRecord(char mode) {
		// For 'u' reads the current record first so fields not shown on the form keep their
		// values, then overwrites it with every form field; a failed read skips the write and
		// returns that error.
		int opcode;
		int result;
		// Any mode other than 'u' is treated as an insert.
		if (mode == 'u') {
			opcode = 13;
			BsmConnection.acquireLock();
			result = firmRecord.exchange(5, 1);
			BsmConnection.releaseLock();
			if (result != 0) {
				showMessage("Fehler beim lesen des Firmenstamm Satz:" + firmRecord.recordId + "Error:"
						+ BsmConnection.errorMessage);
			}
		} else {
			opcode = 17;
			result = 0;
		}
		// The form fields are copied after the read so that the read does not overwrite the user's
		// edits.
		firmRecord.titleText = firmNameField.getText().toString();
		firmRecord.titleTwo = firmName2Field.getText().toString();
		firmRecord.titleThree = firmStreetField.getText().toString();
		firmRecord.zoneCode = firmZipField.getText().toString();
		firmRecord.titleFour = firmCityField.getText().toString();
		firmRecord.bodyText = firmEmailField.getText().toString();
		firmRecord.hintText = firmaPasscodeField.getText().toString();
		firmRecord.headerText = firmaMasterField.getText().toString();
		firmRecord.labelText = firmBankCodeField.getText().toString();
		firmRecord.captionText = firmBankField.getText().toString();
		firmRecord.tagText = firmAccountField.getText().toString();
		// A new firm takes the number reserved by updateFirmCounter and starts with a change count
		// of 0.
		if (mode == 'n') {
			firmRecord.recordId = firmRecord.refText;
			firmRecord.createdAt = FormatUtil.currentMinutes();
			firmRecord.createdBy = "AC10";
			firmRecord.changedAt = 0;
			firmRecord.changedBy = "    ";
			firmRecord.changeCount = 0;
		} else {
			firmRecord.changedAt = FormatUtil.currentMinutes();
			firmRecord.changedBy = "AC10";
		}
		firmRecord.sourceId = "sma" + DeviceIdentifier.hexId;
		firmRecord.userName = settings.userName;
		// The passcodes and the firm number go into settings as numbers. If any of the three is
		// not numeric all three become 0; e.g. recordId "00000042" gives company 42. The profile
		// itself is not saved here.
		try {
			settings.site = Integer.valueOf(firmRecord.hintText);
			settings.tenant = Integer.valueOf(firmRecord.headerText);
			settings.company = Integer.valueOf(firmRecord.recordId);
		} catch (NumberFormatException nfe) {
			settings.company = 0;
			settings.site = 0;
			settings.tenant = 0;
			showMessage("Fimennummer/Passcode nicht numerisch:" + firmRecord.recordId + " "
					+ firmRecord.hintText);
		}
		// For 'n', result is always 0 here, so the insert always runs.
		if (result == 0) {
			BsmConnection.acquireLock();
			result = firmRecord.exchange(opcode, 1);
			BsmConnection.releaseLock();
			if (result != 0) {
				showMessage("Fehler beim Eintragen der Firmendaten:" + firmRecord.recordId + "Error:"
						+ BsmConnection.errorMessage);
			}
		}
		return result;
	}

	private void showOrderFields() {
		// The 14-character number is shown without the prefix in groups of 4, 4 and 2, e.g. prefix
		// + 0003000205 shows as "0003 0002 05".
		if (orderRecord.orderNumber.length() >= 12) {
			orderNumberField.setText(orderRecord.orderNumber.substring(4, 8) + " "
					+ orderRecord.orderNumber.substring(8, 12) + " " + orderRecord.orderNumber.substring(12, 14));
		}
		orderCustomerField.setText("" + orderRecord.customer.trim());
		orderPlaceField.setText("" + orderRecord.place.trim());
		orderTextField.setText("" + orderRecord.titleOne.trim());
		orderWorkField.setText("" + orderRecord.work.trim());
		// Only a status starting with 'A' checks the active box.
		activeCheck.setChecked((orderRecord.status.charAt(0) == 'A') ? true : false);
	}

	private void selectColorRadio() {
		int colorIndex;
		boolean desiredState;

		// If the loop finds no match, colorIndex ends at colorCodes.length and is reset to 0.
		for (colorIndex = 0; colorIndex < colorCodes.length; ++colorIndex) {
			if (colorCodes[colorIndex].equals(settings.colorModelName)) {
				break;
			}
		}
		if (colorIndex >= colorCodes.length) {
			colorIndex = 0;
		}

		for (int i = 0; i < colorCodes.length; ++i) {
			if (i == colorIndex) {
				desiredState = true;
			} else {
				desiredState = false;
			}
			// Only radios whose state differs are changed, so the one already checked is not
			// toggled again.
			if (colorRadios[i].isChecked() != desiredState) {
				colorRadios[i].setChecked(desiredState);
				colorRadios[i].invalidate();
			}
		}
	}

	private void showStaffFields() {
		staffNumberField.setText(staffNumberText);
		staffNameField.setText(staffNameText);
		staffCardField.setText(staffCardText);
		staffIssueDateField.setText(staffIssueText);
	}

	private void selectDeviceRadio() {
		int deviceIndex;
		// Any card type other than 's' and 'm', including an unset one, selects the third radio.
		switch (settings.cardType) {
		case 's':
			deviceIndex = 0;
			break;
		case 'm':
			deviceIndex = 1;
			break;
		default:
			deviceIndex = 2;
			break;
		}

		for (int i = 0; i < deviceRadios.length; ++i) {
			if (deviceIndex == i) {

				deviceRadios[i].setChecked(true);
			} else {
				deviceRadios[i].setChecked(false);
			}
			deviceRadios[i].invalidate();
		}
	}

	/**
	 * sortTimeTypes asks the user and then sorts the time types, empty entries and those starting
	 * with a blank are dropped. Only available in the Free version.
	 */
	public void sortTimeTypes() {
		// The dialog is built with appContext, which is this activity set in onCreate.
		AlertDialog.Builder bld = new AlertDialog.Builder(appContext);
		if (settings.profileType != 102) {
			showMessage("Zeitarten sort nur bei Free Version");
			return;
		}
		bld.setTitle("Zeitarten Sortierung");
		bld.setMessage("Beim Sortien werden ev alte Buchungen auf neuen Text zugeordnet. Wollen Sie die Zeitartentext neu sortieren ?");

		bld.setPositiveButton("ja", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes empty entries and entries starting with a blank while more than one is
				// left, so one entry always survives. Example: ["", " x", "b", "a"] becomes ["b",
				// "a"], then ["a", "b"] after sorting.
				int i = 0;
				int max = timeTypes.size();
				while (i < max) {
					if ((max > 1) && (timeTypes.get(i).isEmpty() || (timeTypes.get(i).charAt(0) == ' '))) {
						timeTypes.remove(i);
						max = timeTypes.size();
					} else {
						++i;
					}
				}
				// Sorting moves entries to new indices; the confirmation text warns that saved
				// bookings may then point at different text.
				Collections.sort(timeTypes, timeTypeComparator);
				timeTypeAdapter.notifyDataSetChanged();
				timeTypeList.invalidate();
				selectedTimeTypeIndex = 0;
				timeTypeField.setText(timeTypes.get(selectedTimeTypeIndex));
				dialog.cancel();
			}
		});
		bld.setNegativeButton("nein", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		bld.setCancelable(true);
		AlertDialog alert = bld.create();
		// If the window cannot show the dialog, the exception is swallowed and nothing happens.
		try {
			alert.show();
		} catch (WindowManager.BadTokenException bte) {
		}
	}

	private final AdapterView.OnItemClickListener timeTypeClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			/* Update the lower fields */
			selectedTimeTypeIndex = position;
			// Only the edit field changes; the entry is written back by the ok button.
			timeTypeField.setText(timeTypes.get(selectedTimeTypeIndex));
		}
	};

	private final AdapterView.OnItemLongClickListener timeTypeLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// A long press only shows the index and text of the entry and consumes the event.
			Toast.makeText(Settings.this, "Zeitart " + position + " " + timeTypes.get(position),
					Toast.LENGTH_LONG).show();
			return true;
		}
	};

	private final AdapterView.OnItemClickListener orderClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Loads the whole order from the server before the fields are shown, then redraws the
			// list so the selection can appear.
			loadOrder(position);
			orderCustomerField.requestFocus();
			view.invalidate();
			orderAdapter.notifyDataSetChanged();
		}
	};

	private final AdapterView.OnItemClickListener staffClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Copies the row into the staff fields; no server call is made.
			selectStaff(position);
			staffNameField.requestFocus();
			view.invalidate();
			staffAdapter.notifyDataSetChanged();
		}
	};

	public void loadOrder(int position) {
		int result = 0;
		// An index in range fetches the order by its key from fields[6] with exchange 4; an index
		// out of range clears the record and shows no error.
		if ((position < orders.size()) && (position >= 0)) {
			selectedItem = orders.get(position);
			selectedOrderIndex = position;

			orderRecord.recordType = selectedItem.fields[6];
			BsmConnection.acquireLock();
			result = orderRecord.exchange(4, 1);
			BsmConnection.releaseLock();
		} else {
			// The record is cleared without a fetch, so the segments below come from the cleared
			// number.
			orderRecord.clearRecord();
		}
		if (result != 0) {
			showMessage("Fehler beim abholen Auftrag:" + orderRecord.orderNumber + "Error:"
					+ orderRecord.errorMessage);
		}
		showOrderFields();
		currentPanel.invalidate();
		// The segments taken from the loaded number are the base for the next 'a' or 'p' in
		// openOrderOfType.
		segmentOne = orderRecord.orderNumber.substring(4, 8);
		segmentTwo = orderRecord.orderNumber.substring(8, 12);
		segmentThree = orderRecord.orderNumber.substring(12, 14);
	}

	void showMessage(String message) {
		// All user messages are long toasts on this activity.
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void loadStaffList(String selection, String ignore) {
		// The selection index is reset because the list is built anew and old positions no longer
		// apply.
		selectedStaffIndex = -1;
		staff = new ArrayList<RecordSet>();
		String requestString = "'LKART','" + firmPrefix + "','a','"
				+ selection + "','" + ignore + "'";
		// Sends 'LKART' with prefix, 'a', selection and ignore; a blank " " is passed where no
		// staff number is meant.
		int result;
		BsmConnection.acquireLock();
		result = server.fetchRecords(requestString, staff);
		BsmConnection.releaseLock();
		if (result != 0) {
			showMessage("Fehler beim abholen Mitarbeiter Liste:" + server.errorMessage);
		}
		// An error shows its own message but the adapter is still built with whatever rows
		// arrived, so an error can be followed by the empty-list message too.
		if (staff.size() == 0) {
			showMessage("Noch keine Mitarbeiter angemeldet in Firma " + settings.company);
		}

		// A new adapter is made on each load and the list is resized to fit all rows.
		staffAdapter = new MemberAdapter(appContext, R.layout.malistrow, staff, null);

		staffList.setAdapter(staffAdapter);
		staffAdapter.notifyDataSetChanged();

		Settings.setListViewHeight(staffList);

	}

	/**
	 * closeSettings returns from Settings to the calling activity.
	 */
	void closeSettings() {
		// Any throwable from finish is swallowed, so a caller always returns normally.
		try {
			finish();
		} catch (Throwable thr) {
		}
	}

	public void selectStaff(int position) {
		// An index out of range shows placeholders: a blank name and "0" for number, card and
		// date.
		if ((position < staff.size()) && (position >= 0)) {
			selectedItem = staff.get(position);
			selectedStaffIndex = position;
			staffNameText = selectedItem.fields[3];
			staffNumberText = selectedItem.fields[0];
			staffIssueText = FormatUtil.formatDottedDate(selectedItem.fields[4]);
			staffCardText = selectedItem.fields[2];
		} else {
			staffNameText = " ";
			staffCardText = "0";
			staffNumberText = "0";
			staffIssueText = "0";
		}
		showStaffFields();
		currentPanel.invalidate();
	}

	/**
	 * Bound in onCreate for all three layouts, each from its own view id.
	 */
	private EditText gpsIntervalField;
	private EditText gpsDistanceField;

	void saveSettings() {
		// Enterprise save: entryCount is set to 0 but entries keeps its old array.
		settings.serverAddress = serverField.getText().toString();
		settings.entryCount = 0;

		// Parsing stops at the first non-numeric field: fields before it are kept, the rest keep
		// their old values. Example: a bad port means nothing below it is stored.
		try {
			String intermediate = portField.getText().toString();
			settings.port = Integer.valueOf(intermediate);
			intermediate = timerField.getText().toString();
			// The interval is cut to a byte: 300 is stored as 44 and 200 as -56.
			settings.intervalSeconds = (byte) Integer.valueOf(intermediate).intValue();
			intermediate = gpsIntervalField.getText().toString();
			settings.gpsInterval = Integer.valueOf(intermediate);
			intermediate = gpsDistanceField.getText().toString();
			settings.gpsMinDistance = Integer.valueOf(intermediate);

		} catch (NumberFormatException nfe) {
		}
		settings.save(profileName, settings.profileType);
	}

	void saveSmallSettings() {
		// Small Business save: firm number and both passcodes come from the card tab fields, and
		// the time type list is emptied.
		settings.userName = userNameField.getText().toString();
		try {
			String intermediate = timerField.getText().toString();
			settings.intervalSeconds = (byte) Integer.valueOf(intermediate).intValue();
			intermediate = firmNumberField.getText().toString();
			settings.company = Integer.valueOf(intermediate);
			intermediate = firmPasscodeField.getText().toString();
			settings.site = Integer.valueOf(intermediate);
			intermediate = masterPasscodeField.getText().toString();
			settings.tenant = Integer.valueOf(intermediate);
			intermediate = gpsIntervalField.getText().toString();
			settings.gpsInterval = Integer.valueOf(intermediate);
			intermediate = gpsDistanceField.getText().toString();
			settings.gpsMinDistance = Integer.valueOf(intermediate);

		} catch (NumberFormatException nfe) {
		}
		settings.entryCount = 0;
		// An empty array, not null, so code that loops over entries sees no entries.
		settings.entries = new String[settings.entryCount];
		settings.save(profileName, settings.profileType);
	}

	/**
	 * loadOrderList fetches the orders of the firm and shows them in the order list.
	 */
	public void loadOrderList() {
		// Sends 'LAUF' with the firm prefix; on error the list is still shown with whatever rows
		// arrived.
		orders = new ArrayList<RecordSet>();

		String requestString = "'LAUF','" + firmPrefix + "'";
		int result;
		BsmConnection.acquireLock();
		result = server.fetchRecords(requestString, orders);
		BsmConnection.releaseLock();
		if (result != 0) {
			showMessage("Fehler beim abholen Aufträge:" + server.errorMessage);
		}

		// A new adapter is made on each load and the list is resized to fit all rows.
		orderAdapter = new SmauListAdapter(appContext, R.layout.setsmaulistrow, orders);

		orderList.setAdapter(orderAdapter);
		orderAdapter.notifyDataSetChanged();

		Settings.setListViewHeight(orderList);

	}

	void saveTimeTypes() {
		settings.userName = userNameField.getText().toString();
		try {
			String intermediate = timerField.getText().toString();
			settings.intervalSeconds = (byte) Integer.valueOf(intermediate).intValue();
			intermediate = gpsIntervalField.getText().toString();
			settings.gpsInterval = Integer.valueOf(intermediate);
			intermediate = gpsDistanceField.getText().toString();
			settings.gpsMinDistance = Integer.valueOf(intermediate);

		} catch (NumberFormatException nfe) {
		}
		// The whole list is copied in its current order, blank entries included; only
		// sortTimeTypes drops them.
		settings.entryCount = timeTypes.size();
		settings.entries = new String[settings.entryCount];

		for (int i = 0; i < settings.entryCount; ++i) {
			settings.entries[i] = timeTypes.get(i);
		}
		settings.save(profileName, settings.profileType);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// reload the staff list after the server login
		if (requestCode == 1) {
			// Reloads after the login activity returns, whatever its result code, so a new staff
			// member shows up.
			loadStaffList(" ", " ");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static context must be set before any dialog or adapter is made.
		appContext = this;

		profileName = AC100.savedProfile;
		settings = AC100.appState;
		// Reset first so that leaving without an action reports ' ' to the caller.
		AC100.pendingAction = ' ';

		// Only 101, 115 and 102 set a layout; each later block binds views only for its own type.
		switch (settings.profileType) {
		case 101:
			setContentView(R.layout.settings_enter);
			setTitle("ZMS Einstellungen Enterprise Version");
			break;
		case 115:
			setContentView(R.layout.settings_small);
			setTitle("ZMS Einstellungen Small Business Version");
			break;
		case 102:
			setContentView(R.layout.settings_free);
			setTitle("ZMS Einstellungen Free Version");
			break;
		}

		// Used to force the soft keyboard open on the new-order and new-staff fields.
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Enterprise views: server and port fields, relocation fields, three panels and the GPS
		// and speech checkboxes.
		if (settings.profileType == 101) {
			serverField = (EditText) findViewById(R.id.setServer);
			serverField.setText(settings.serverAddress);
			portField = (EditText) findViewById(R.id.setPort);
			portField.setText("" + settings.port);
			oldCardField = (EditText) findViewById(R.id.setEnterAlteKarte);
			idNumberField = (EditText) findViewById(R.id.setEnterIdNummer);
			colorPanel = findViewById(R.id.setEnterFarbView);
			relocatePanel = findViewById(R.id.setEnterUmzugView);
			posSerPanel = findViewById(R.id.setEnterPosSerView);

			tempView = findViewById(R.id.setEnterUmzug);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setEnterUmmelden);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setEnterSpeichern);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setEnterAbbruch);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setEnterGps);
			tempView.setOnClickListener(buttonClickListener);

			gpsIntervalField = (EditText) findViewById(R.id.setEnterPosSerTim);
			gpsIntervalField.setText("" + settings.gpsInterval);
			gpsDistanceField = (EditText) findViewById(R.id.setEnterPosSerDis);
			gpsDistanceField.setText("" + settings.gpsMinDistance);
			posSerCheck = (CheckBox) findViewById(R.id.setEnterPosSerAkt);
			posSerCheck.setOnClickListener(buttonClickListener);
			speechCheck = (CheckBox) findViewById(R.id.setEnterSpeechAkt);
			speechCheck.setOnClickListener(buttonClickListener);

		}
		// Bound for every profile: the timer, the three device radios and the eight color radios.
		timerField = (EditText) findViewById(R.id.setTimer);

		timerField.setText("" + settings.intervalSeconds);
		deviceRadios[0] = (RadioButton) findViewById(R.id.setSim);
		deviceRadios[0].setOnClickListener(buttonClickListener);
		deviceRadios[1] = (RadioButton) findViewById(R.id.setMac);
		deviceRadios[1].setOnClickListener(buttonClickListener);
		deviceRadios[2] = (RadioButton) findViewById(R.id.setAid);
		deviceRadios[2].setOnClickListener(buttonClickListener);

		// Needs the ids setFarb0 to setFarb7 to be consecutive integers, since each radio is found
		// as setFarb0 + i.
		for (int i = 0; i < colorRadios.length; ++i) {
			colorRadios[i] = (RadioButton) findViewById(R.id.setFarb0 + i);
			colorRadios[i].setOnClickListener(buttonClickListener);
		}

		// Free layout: time type list, panels and buttons; the time type panel is shown first.
		if (settings.profileType == 102) {
			tempView = findViewById(R.id.setFreeFarben);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setFreeUmzug);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setFreeUmmelden);
			tempView.setOnClickListener(buttonClickListener);
			toggleButton = (Button) findViewById(R.id.setFreeFarben);

			userNameField = (EditText) findViewById(R.id.setUname);
			userNameField.setText(settings.userName);
			oldCardField = (EditText) findViewById(R.id.setAlteKarte);
			idNumberField = (EditText) findViewById(R.id.setIdNummer);
			timeTypeList = (ListView) findViewById(R.id.setZeitarten);
			timeTypePanel = findViewById(R.id.setZeitartView);
			colorPanel = findViewById(R.id.setFreeFarbView);
			relocatePanel = findViewById(R.id.setFreeUmzugView);
			posSerPanel = findViewById(R.id.setFreePosSerView);

			tempView = findViewById(R.id.setFreeGps);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setFreeSpeichern);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setFreeAbbruch);
			tempView.setOnClickListener(buttonClickListener);

			gpsIntervalField = (EditText) findViewById(R.id.setFreePosSerTim);
			gpsIntervalField.setText("" + settings.gpsInterval);

			gpsDistanceField = (EditText) findViewById(R.id.setFreePosSerDis);
			gpsDistanceField.setText("" + settings.gpsMinDistance);

			posSerCheck = (CheckBox) findViewById(R.id.setFreePosSerAkt);
			posSerCheck.setOnClickListener(buttonClickListener);

			speechCheck = (CheckBox) findViewById(R.id.setFreeSpeechAkt);
			speechCheck.setOnClickListener(buttonClickListener);

			currentPanel = timeTypePanel;

			// previous saved entries
			int savedEntryCount = settings.entryCount;
			// Saved entries win over the built-in list; only the built-in resource array is sorted
			// at load.
			if (savedEntryCount != 0) {
				timeTypes = new ArrayList<String>(savedEntryCount);
				for (int i = 0; i < settings.entryCount; ++i) {
					timeTypes.add(i, settings.entries[i]);
				}
			} else {
				// easy way get readonly resources into dynamic list
				String[] fixedArray = getResources().getStringArray(R.array.Zeitarten);
				// Copied into an ArrayList because the resource array cannot grow or shrink.
				timeTypes = new ArrayList<String>(fixedArray.length);
				for (int i = 0; i < fixedArray.length; ++i) {
					timeTypes.add(i, fixedArray[i]);
				}
				Collections.sort(timeTypes, timeTypeComparator);

			}
			// The adapter shares timeTypes, so edits through the buttons show up after
			// notifyDataSetChanged.
			timeTypeAdapter = new ArrayAdapter<String>(this, R.layout.listlayout, timeTypes);
			timeTypeList.setAdapter(timeTypeAdapter);

			timeTypeField = (EditText) findViewById(R.id.setZeitart);
			timeTypeField.setText(timeTypes.get(0));

			timeTypeList.setOnItemClickListener(timeTypeClickListener);

			timeTypeList.setOnItemLongClickListener(timeTypeLongClickListener);

			tempView = findViewById(R.id.setZaOk);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setZaNeu);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setZaEntf);
			tempView.setOnClickListener(buttonClickListener);

		}
		// Small Business: the firm record is checked before its fields are bound, so the form
		// shows the record read or, on failure, the cleared fields.
		if (settings.profileType == 115) {
			firmRecord = new ConfigRecord();
			checkFirmData();
			orderRecord = new RecordFrame();
			orderRecord.clearRecord();

			userNameField = (EditText) findViewById(R.id.setUname);
			userNameField.setText(settings.userName);
			firmNumberField = (EditText) findViewById(R.id.setSmFirmnr);
			firmNumberField.setText("" + settings.company);
			firmPasscodeField = (EditText) findViewById(R.id.setSmFirmPasscode);
			firmPasscodeField.setText("" + settings.site);
			masterPasscodeField = (EditText) findViewById(R.id.setSmMasterPasscode);
			masterPasscodeField.setText("" + settings.tenant);

			posSerCheck = (CheckBox) findViewById(R.id.setSmPosSerAkt);
			posSerCheck.setOnClickListener(buttonClickListener);

			speechCheck = (CheckBox) findViewById(R.id.setSmSpeechAkt);
			speechCheck.setOnClickListener(buttonClickListener);

			gpsIntervalField = (EditText) findViewById(R.id.setSmPosSerTim);
			gpsIntervalField.setText("" + settings.gpsInterval);

			gpsDistanceField = (EditText) findViewById(R.id.setSmPosSerDis);
			gpsDistanceField.setText("" + settings.gpsMinDistance);
			colorPanel = findViewById(R.id.setSmFarbView);

			tempView = findViewById(R.id.setSmKarte);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmFirma);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmKunden);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmMitarbeiter);
			tempView.setOnClickListener(buttonClickListener);

			sectionPanels = new View[4];
			sectionTabs = new View[4];
			sectionPanels[0] = findViewById(R.id.setSmKarteView);
			sectionPanels[1] = findViewById(R.id.setSmFirmaView);
			sectionPanels[2] = findViewById(R.id.setSmKundenView);
			sectionPanels[3] = findViewById(R.id.setSmMitarbeiterView);
			sectionTabs[0] = findViewById(R.id.setSmKarte);
			sectionTabs[1] = findViewById(R.id.setSmFirma);
			sectionTabs[2] = findViewById(R.id.setSmKunden);
			sectionTabs[3] = findViewById(R.id.setSmMitarbeiter);

			// showSection(0) hides currentPanel first, so currentPanel must be set before the
			// call.
			currentPanel = sectionPanels[0];

			showSection(0);

			// Auftraege
			orderCustomerPanel = findViewById(R.id.setSmAuKunde);
			orderPanel = findViewById(R.id.setSmAuAuftrag);
			orderWorkPanel = findViewById(R.id.setSmAuArbeit);

			// Firma
			firmNrField = (EditText) findViewById(R.id.setSmFaFirmnr);
			// The firm number field shows recordId as the record holds it, padded.
			firmNrField.setText("" + firmRecord.recordId);
			firmNameField = (EditText) findViewById(R.id.setSmFaFirma1);
			firmNameField.setText("" + firmRecord.titleText.trim());
			firmName2Field = (EditText) findViewById(R.id.setSmFaFirma2);
			firmName2Field.setText("" + firmRecord.titleTwo.trim());
			firmStreetField = (EditText) findViewById(R.id.setSmFaStr);
			firmStreetField.setText("" + firmRecord.titleThree.trim());
			firmZipField = (EditText) findViewById(R.id.setSmFaPLZ);
			firmZipField.setText("" + firmRecord.zoneCode.trim());
			firmCityField = (EditText) findViewById(R.id.setSmFaOrt);
			firmCityField.setText("" + firmRecord.titleFour.trim());
			firmEmailField = (EditText) findViewById(R.id.setSmFaEmail);
			firmEmailField.setText("" + firmRecord.bodyText.trim());
			this.firmaPasscodeField = (EditText) findViewById(R.id.setSmFaPasscode);
			this.firmaPasscodeField.setText("" + firmRecord.hintText.trim());
			this.firmaMasterField = (EditText) findViewById(R.id.setSmFaMasterPasscode);
			this.firmaMasterField.setText("" + firmRecord.headerText.trim());
			firmBankCodeField = (EditText) findViewById(R.id.setSmFaBLZ);
			firmBankCodeField.setText("" + firmRecord.labelText.trim());
			firmBankField = (EditText) findViewById(R.id.setSmFaBank);
			firmBankField.setText("" + firmRecord.captionText.trim());
			firmAccountField = (EditText) findViewById(R.id.setSmFaKontoNr);
			firmAccountField.setText("" + firmRecord.tagText.trim());
			tempView = findViewById(R.id.setSmRegister);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmallSpeichern);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmallAbbruch);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmFaErledigt);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmAuErledigt);
			tempView.setOnClickListener(buttonClickListener);

			// orders
			tempView = findViewById(R.id.setSmAuSpeichern);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmAuKundeNeu);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmAuAuftragNeu);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmAuPosNeu);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmAuEntf);
			tempView.setOnClickListener(buttonClickListener);

			orderNumberField = (EditText) findViewById(R.id.setSmAuAufnr);
			orderCustomerField = (EditText) findViewById(R.id.setSmAuKunde);
			orderPlaceField = (EditText) findViewById(R.id.setSmAuOrt);
			orderTextField = (EditText) findViewById(R.id.setSmAuAuftrag);
			orderWorkField = (EditText) findViewById(R.id.setSmAuArbeit);
			activeCheck = (CheckBox) findViewById(R.id.setSmAuAktiv);
			activeCheck.setOnClickListener(buttonClickListener);
			// Both lists are loaded only when their tab is opened.
			orderList = (ListView) findViewById(R.id.smaulist);
			orderList.setOnItemClickListener(orderClickListener);

			// Mitarbeiter
			staffNumberField = (EditText) findViewById(R.id.setSmMaPersnr);
			staffNameField = (EditText) findViewById(R.id.setSmMaName);
			staffCardField = (EditText) findViewById(R.id.setSmMaKarte);
			staffIssueDateField = (EditText) findViewById(R.id.setSmMaAusdat);

			staffList = (ListView) findViewById(R.id.smmalist);
			staffList.setOnItemClickListener(staffClickListener);

			tempView = findViewById(R.id.setSmMaAnmelden);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmMaSperren);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmMaFreigeben);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmMaErledigt);
			tempView.setOnClickListener(buttonClickListener);
			tempView = findViewById(R.id.setSmMaNeu);
			tempView.setOnClickListener(buttonClickListener);

			// Servers
			server = new DmslRequest();
		}
		// Only profiles 101 and 102 bind the relocation fields; the values from the last onStop
		// are put back.
		if (oldCardField != null) {
			oldCardField.setText(savedKarte);
			idNumberField.setText(savedIdNummer);
		}

		// posSerCheck and speechCheck are bound in every layout, so these lines need no null
		// check.
		if (settings.gpsMode == 1) {

			posSerCheck.setChecked(true);
		} else {
			posSerCheck.setChecked(false);

		}
		if (settings.speechEnabled == 1) {
			speechCheck.setChecked(true);

		} else {
			speechCheck.setChecked(false);
		}
		// Colors are synced here only for 101 and 115; the Free layout syncs them when its color
		// panel opens.
		selectDeviceRadio();
		if (settings.profileType == 101) {
			selectColorRadio();
		}
		if (settings.profileType == 115) {
			selectColorRadio();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns the superclass value, which controls whether the menu is shown.
		boolean retVal = super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the three known items and false for any other, so the system can handle
		// the rest.
		Intent i;
		int itemId = item.getItemId();
		if (itemId == R.id.setHilfe) {
			// The page name ends with the profile type cast to a char: 101 gives 'e', 102 'f' and
			// 115 's'.
			Help.configure("ZMS Online Dokumentation", "http://docs.example/android/zmsonline/03"
					+ (char) settings.profileType + ".html", false);
			i = new Intent(this, Help.class);
			startActivity(i);
		} else if (itemId == R.id.setVersionen) {
			Help.configure("ZMS Online Dokumentation", "http://docs.example/android/zmsonline/01.html", false);
			i = new Intent(this, Help.class);
			startActivity(i);
		} else if (itemId == R.id.setSort) {
			sortTimeTypes();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saved only when both fields exist, which is the case for profiles 101 and 102.
		if ((oldCardField != null) && (idNumberField != null)) {
			savedKarte = oldCardField.getText().toString();
			savedIdNummer = idNumberField.getText().toString();
		}
	}
}
