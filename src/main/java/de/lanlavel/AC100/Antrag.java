/*
 * Runs a screen where the user marks a date range in a server-supplied calendar list, picks a
 * type, supervisor and deputy, adds a comment, and sends all of it as one quoted request string
 * through DmslRequest. Existing entries in the list can be shown or cancelled through a context
 * menu. Static fields hold the calendar position (baseTime, currentTime, currentDate), so it is
 * shared with the static messageHandler and with any other instance. onResume wires the views,
 * restores preferences, loads recipients, the workflow and the calendar in that order, and onPause
 * saves the choices again.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.codec.FormatUtil;
import app.weltaria.WeltaRia2;

public class Antrag extends Activity {
	/**
	 * Embedded as the second quoted argument of every request this screen sends.
	 */
	public static String userKey;

	/**
	 * Used by loadWorkflow both as the headerQ sent when there is no workflow key and as the value
	 * the reply's headerQ must match.
	 */
	public static String defaultDate; 
	/**
	 * Dotted date string: onCreate parses it to set baseTime, loadCalendar sends it, and the
	 * previous and next buttons rewrite it from currentTime.
	 */
	public static String currentDate;

	/**
	 * Lower bound for backward navigation; on a fresh start onCreate sets it to one day after the
	 * date in currentDate.
	 */
	private static int baseTime; 
	private static int currentTime;
	/**
	 * Set to 6 in onCreate and sent as the fourth argument of the calendar request.
	 */
	private static int calendarType;
	/**
	 * Set in onCreate; the static handler needs it to show toasts and start Help, and loadCalendar
	 * uses it as the adapter context.
	 */
	private static Context appContext;
	private static WeltaRia2 workflowRecord;

	/**
	 * Receives results posted by DmshWorker: arg1 5 opens Help with msg.obj as its text, arg1 99
	 * shows msg.obj as an error toast, and any other value is ignored.
	 */
	public static Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			String message;
			Intent i;
			switch (msg.arg1) {
			case 5:
				message = (String) msg.obj;
				i = new Intent(appContext, Help.class);
				Help.configure("ZMS Auswertung Antrag Info ", message, true);
				appContext.startActivity(i);
				break;
			case 99:
				message = "dmsl Fehler" + msg.obj;
				Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	private ListView antragList; 
	/**
	 * Replaced by loadRecipients and by loadCalendar; list clicks, the context menu and
	 * updateRangeDisplay index into it as calendar rows, which is why onResume calls loadCalendar
	 * after loadRecipients.
	 */
	private ArrayList<RecordSet> antragRows;
	private DmslRequest serverClient;
	private AntragListAdapter rowAdapter;

	/**
	 * Taken from the 'w' row in loadRecipients; loadWorkflow reads characters 2 to 16 of it, so it
	 * needs at least 16 characters.
	 */
	private String workflowKey; 
	/**
	 * Day values from FormatUtil.parseYmd for the first and latest marked rows; zero means nothing
	 * is marked, which blocks sending and disables the send button.
	 */
	private int periodStart; 
	private int periodEnd; 
	private String leaveType; 
	private String supervisorName; 
	private String deputyName; 
	private String supervisorId; 
	private String deputyId; 
	private String comment; 
	private String startDate; 
	private String endDate; 
	/**
	 * Positions in the spinner lists that match the saved preferences, or -1 when loadRecipients
	 * finds no match.
	 */
	private int leaveTypeIndex; 
	private int supervisorIndex; 
	private int deputyIndex; 
	private EditText commentField; 
	private EditText startDateField; 
	private EditText endDateField; 
	private Spinner leaveTypeSpinner; 
	private Spinner supervisorSpinner; 
	private Spinner deputySpinner; 
	private View buttonBar;
	private View calendarButton; 
	private View recipientButton; 
	private View sendButton; 
	private View cancelButton; 
	private View selectedNavButton; 
	private View calendarView; 
	private View recipientView;

	/**
	 * Backing lists for the three spinner adapters; they are cleared and refilled in place, so the
	 * adapters built in onResume keep seeing the same list objects.
	 */
	private List<String> leaveTypes = new ArrayList<String>();
	private List<String> supervisorNames = new ArrayList<String>();
	private List<String> deputyNames = new ArrayList<String>();
	/**
	 * Parallel to supervisorNames and deputyNames by position, so a spinner position maps straight
	 * to an id.
	 */
	private List<String> supervisorIds = new ArrayList<String>();
	private List<String> deputyIds = new ArrayList<String>();

	/**
	 * Spinner position indexes deputyIds directly, which relies on deputyNames and deputyIds being
	 * filled together.
	 */
	public AdapterView.OnItemSelectedListener deputySelectedListener =
			new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			deputyName = deputySpinner.getItemAtPosition(position)
					.toString();
			deputyId = deputyIds.get(position);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Stores the displayed entry; only its first two characters are later sent.
	 */
	public AdapterView.OnItemSelectedListener leaveTypeSelectedListener =
			new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			leaveType = leaveTypeSpinner.getItemAtPosition(position)
					.toString();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	public AdapterView.OnItemSelectedListener supervisorSelectedListener =
			new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			supervisorName = supervisorSpinner.getItemAtPosition(position)
					.toString();
			supervisorId = supervisorIds.get(position);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	public View.OnClickListener buttonClickListener =
			new View.OnClickListener() {

		public void onClick(View v) {
			String message;
			boolean doFinish = false;
			switch (v.getId()) {
			// Cancel only sets doFinish, so preferences are saved and the activity finished after
			// the switch.
			case R.id.anButAbbruch:
				doFinish = true;
				break;
			case R.id.anButEmpfaenger:
				recipientView.setVisibility(View.VISIBLE);
				calendarView.setVisibility(View.GONE);
				selectButton(recipientButton);
				break;
			// Shows the calendar and reloads it so it matches currentDate.
			case R.id.anButKalender:
				calendarView.setVisibility(View.VISIBLE);
				recipientView.setVisibility(View.GONE);
				loadCalendar();
				selectButton(calendarButton);
				break;
			case R.id.anButNext:
				// Kalender weiterschalten
				currentTime = currentTime + 40320;
				currentDate = FormatUtil.minutesToDate(currentTime);
				loadCalendar();
				break;
			case R.id.anButPrev:
				// Kalender zurückschalten
				currentTime = currentTime - 40320;
				// nicht vor den Anfang
				if (currentTime < baseTime) {
					// Example: with currentTime at baseTime + 40320, one back step lands exactly
					// on baseTime and a second back step is clamped to baseTime again.
					currentTime = baseTime;
					currentDate = FormatUtil.minutesToDate(currentTime);
					loadCalendar();
					break;
				}
				currentDate = FormatUtil.minutesToDate(currentTime);
				loadCalendar();
				break;
			case R.id.anButSenden:
				// supervisorName and deputyName are set only by the spinner listeners, so sending
				// is blocked until both spinners have reported a selection.
				if (leaveType == null || supervisorName == null
						|| deputyName == null) {
					message = 
						"Bitte Zeitart, Vorgesetzen und Vertreter auswählen";                  
					showMessage(message);
					break;
				}
				// periodStart stays zero until updateRangeDisplay finds at least one row marked
				// 'A'.
				if (periodStart == 0) {
					message = 
							"Bitte Antrag Zeitraum auswählen";                  
					showMessage(message);
					break;
				}
				comment = commentField.getText().toString();
				if (comment == null) {
					comment = " ";
				}
				ArrayList<RecordSet> resultList = new ArrayList<RecordSet>(); 
				if (leaveType == null || leaveTypes.isEmpty()) {
					message = "Bitte Zeitart für den Antrag auswählen";                  
					showMessage(message);
					break;
				}
				// Requires leaveType to have at least two characters.
				String tokenizedLeaveType =  leaveType.substring(0,2);
				
				// Arguments are quoted and comma-separated with the command name first; only the
				// free-text comment goes through escapeQuotes.
				String request = "'LANTR','"
				+ userKey + "','"
				+ startDate+ "','" 
				+ endDate + "','"
				+ tokenizedLeaveType + "','"
				+ supervisorId + "','"
				+ deputyId + "','"
				+ escapeQuotes(comment) + "'";
				
				// Every server call in this class sits between acquireLock and releaseLock.
				BsmConnection.acquireLock();
				int result = serverClient.fetchRecords(request, resultList);
				BsmConnection.releaseLock();
				if (result != 0) {
					message = "Fehler beim Senden Antrag" 
							+ serverClient.errorMessage;                  
					showMessage(message);
					break;
				}
				// The first result row carries a status character in fields[0] and a message in
				// fields[1]; the message is shown either way, and status 'f' keeps the current
				// selection.
				RecordSet resultRow = resultList.get(0);
				char status = resultRow.fields[0].charAt(0);
				message = resultRow.fields[1];
				showMessage(message); 
				if ( status != 'f') {
					// Kalender neu laden, Auswahl zurücksetzen
					loadCalendar();
					// Clearing periodStart makes the following selectButton disable the send
					// button until a new range is marked.
					periodEnd = 0;
					periodStart = 0; 
					updateRangeDisplay();
					calendarView.setVisibility(View.VISIBLE);
					recipientView.setVisibility(View.GONE);
					selectButton(calendarButton);
				}
				break;
			}
			if (doFinish) {
				// Einstellungen sichern
				savePreferences();
				// Any exception thrown by finish is discarded.
				try {Antrag.this.finish();} catch (Throwable t) {}
			}
		}
	};

	private final AdapterView.OnItemClickListener listItemClickListener =
			new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, 
				long id) {
			boolean toggled = false;
			RecordSet row = antragRows.get(position);
			// Column 3 holds the row's status character and decides what a tap does.
			char status = row.fields[3].charAt(0);
			switch (status) {
			// A blank row becomes marked 'A' and a marked row becomes blank; updateRangeDisplay
			// then recomputes the range and fills gaps.
			case ' ':
				row.fields[3] = "A";
				toggled = true;
				break;
			case 'A':
				row.fields[3] = " ";
				toggled = true;
				break;
			// Rows with status 'a', 'n' or 'g' are not toggled; instead a ZGIZG request is built
			// from userKey directly followed by fields[5] and "0000", and DmshWorker reports the
			// result to messageHandler.
			case 'a': case 'n': case 'g': 
				String request = "'ZGIZG','"
					+ userKey + row.fields[5] + "0000',";
				new DmshWorker(messageHandler, "DMSH", request);
				break;
			default : 
				break;
			}
			if (toggled) {
				antragRows.set(position,row);
				updateRangeDisplay();
				// Redraws the tapped row and refreshes the adapter, because updateRangeDisplay may
				// have marked further rows.
				v.invalidate();
				rowAdapter.notifyDataSetChanged();
				selectButton(calendarButton);
			}
		}
	};

	/**
	 * Restores the previously highlighted navigation button, highlights b, and enables or disables
	 * the send button according to periodStart.
	 */
	private void selectButton(View b) { 
		if ((selectedNavButton != null) && (selectedNavButton != b)) {
			selectedNavButton.setClickable(true);
			selectedNavButton.setPressed(false);
			selectedNavButton.setBackgroundResource(
					R.drawable.btn_default_normal);
			selectedNavButton.invalidate(); 
		}
		if (periodStart > 0){
			sendButton.setClickable(true); 
			sendButton.setSelected(true);
		}	
		else{
			sendButton.setSelected(false); 
			sendButton.setClickable(false); 
		}
		b.setBackgroundResource(R.drawable.btn_default_selected);
		b.setPressed(true); 
		b.invalidate(); 
		selectedNavButton = b; 
		calendarView.invalidate(); 
		recipientView.invalidate(); 
		buttonBar.invalidate();
	}

	/**
	 * Liest den Workflow-Satz; ohne Schlüssel werden die Zeitarten übernommen.
	 */
	private int loadWorkflow(String workflowKey) {
		workflowRecord.headerP = "WF";
		boolean ok = true;
		if (workflowKey != null){
			// Characters 2-4, 4-8 and 8-16 of the key become headerQ, headerR and headerS.
			workflowRecord.headerQ =workflowKey.substring(2,4);
			workflowRecord.headerR =workflowKey.substring(4,8);
			workflowRecord.headerS = workflowKey.substring(8,16);
		}
		else {
			workflowRecord.headerQ = defaultDate;
			workflowRecord.headerR = "    ";
			workflowRecord.headerS = FormatUtil.todayYmd();
		}
		// Remembers the sent headerR so the reply can be checked for the same value.
		String wfBezeichnung = workflowRecord.headerR;
		BsmConnection.acquireLock();
		// Performs the exchange with the two arguments 26 and 1 and returns a result code.
		int result = workflowRecord.exchange(26, 1);
		BsmConnection.releaseLock();
		// The reply is accepted only when the result is zero, headerP is still "WF", headerQ
		// equals defaultDate and headerR is unchanged.
		if (result  != 0 || 
				workflowRecord.headerP.compareTo("WF") != 0 ||
				workflowRecord.headerQ.compareTo(defaultDate) != 0 || 
				workflowRecord.headerR.compareTo(wfBezeichnung) != 0
				) {
			ok = false;
			workflowRecord.errorMessage = "WF"+
				workflowRecord.headerQ +
				workflowRecord.headerR +
				workflowRecord.headerS; 
			String message = 
				"Fehler beim lesen Workflow Tabelle ZMSWF "           
				+ workflowRecord.errorMessage ;                
			showMessage(message);
		}
		if ( ok && ( workflowKey == null)) {
			// Without a key the 40 short codes are scanned and each whose first character sorts
			// above a space is appended to leaveTypes.
			for (int i = 0; i < 40; i++) {
				char c = workflowRecord.shortCodes[i].charAt(0);
				if ( ' ' < c ) {
					leaveTypes.add(workflowRecord.shortCodes[i]);
				}
			}
		}
		// Returns 0 in every path; a failure is reported only through the toast.
		return 0; 
	}

	/**
	 * Lädt Zeitarten, Vorgesetzte, Vertreter und den Workflow-Schlüssel.
	 */
	public void loadRecipients() {
		// A fresh list is used as the receive buffer for the LANDA reply.
		antragRows = new ArrayList<RecordSet>();
		leaveTypes.clear();
		supervisorNames.clear();
		supervisorIds.clear();
		deputyNames.clear();
		deputyIds.clear();

		String request = "'LANDA','"
			+ userKey + "'";
		BsmConnection.acquireLock();
		int responseStatus = serverClient.fetchRecords(request, antragRows);
		BsmConnection.releaseLock();
		if (responseStatus != 0) {
			String message = "Fehler beim abholen Vetreter und Vorgesetzte" 
				+ serverClient.errorMessage;                    
			showMessage(message);                      
		}

		// Reset to -1 so onResume selects nothing when no saved value matches.
		leaveTypeIndex = -1; 
		supervisorIndex = -1;
		deputyIndex = -1;
		if (responseStatus == 0) {
			for (int i = 0; i < antragRows.size(); i++) {
				RecordSet row = antragRows.get(i);
				char status = row.fields[0].charAt(0);
				switch (status) {
				case 'f':
					showMessage(row.fields[1]);
					break; 
				case 'w':
					workflowKey = row.fields[1];
					break; 
				case 'v':
					// The index is taken before the add, so it equals the new element's position:
					// with two 'v' rows already added, a match gets index 2.
					if (supervisorId.equals(row.fields[2])) {
						supervisorIndex = supervisorIds.size();
					}
					supervisorNames.add(row.fields[1]);
					supervisorIds.add(row.fields[2]);
					break; 
				case 'm':
					if (deputyId.equals(row.fields[2])) {
						deputyIndex = deputyIds.size();
					}
					deputyNames.add(row.fields[1]);
					deputyIds.add(row.fields[2]);
					break; 
				case 'z':
					// leaveType must not be null here; onResume reads it from preferences with a
					// default before calling this method.
					if (leaveType.equals(row.fields[1])) {
						leaveTypeIndex = leaveTypes.size();
					}
					leaveTypes.add(row.fields[1]);
					break; 
				}
			}
		}
	}

	void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Doubles each single quote so text like it's becomes it''s inside a quoted request argument.
	 */
	static String escapeQuotes(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Lädt Kalender und Planzeitarten in die Liste.
	 */
	public void loadCalendar() {
		// A fresh receive list replaces the rows, whether or not the request succeeds.
		antragRows = new ArrayList<RecordSet>();
		String request = "'LKLSU','"
			+ userKey + "','"
			+ currentDate + "','"
			+ calendarType +  "'";
		BsmConnection.acquireLock();
		int responseStatus = serverClient.fetchRecords(request, antragRows);
		BsmConnection.releaseLock();
		if (responseStatus != 0) {
			String message = "Fehler beim abholen Kalender und Planzeitarten:" 
				+ serverClient.errorMessage;                    
			showMessage(message);                      
		} else {
			// On success a new adapter wraps the new rows; on failure only a toast is shown and
			// the adapter is not replaced.
			rowAdapter = new AntragListAdapter(appContext, 
					R.layout.antraglistrow,	antragRows, 'm');
			antragList.setAdapter(rowAdapter);
			rowAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Writes the four values that onResume reads back under the same keys; commit writes them
	 * synchronously.
	 */
	void savePreferences() {
		SharedPreferences preferences = 
			this.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit();
		String key = "Antragzeitart";                            
		prefEditor.putString(key, leaveType); 
		key = "Antragvgpersnrx";                            
		prefEditor.putString(key, supervisorId); 
		key = "Antragvepersnx";                            
		prefEditor.putString(key, deputyId); 
		comment = commentField.getText().toString();
		key = "Antragkomment";                            
		prefEditor.putString(key, comment); 
		prefEditor.commit();
	}

	/**
	 * Ermittelt den gewählten Zeitraum aus den markierten Kalenderzeilen.
	 */
	void updateRangeDisplay() {

		// Recomputed from scratch on every call, so unmarking every row brings periodStart back to
		// zero.
		periodStart = 0;
		periodEnd = 0;
		int lastSelected = -1;
		int firstSelected = -1;
		for (int i = 0; i < antragRows.size(); i++) 
		{
			RecordSet calendarRow = antragRows.get(i);
			char status = calendarRow.fields[3].charAt(0);
			if (status == 'A') 
			{
				FormatUtil.parseDottedDate(currentDate);
				currentTime = FormatUtil.parseDottedDate(currentDate);
				String calendarDate = calendarRow.fields[5].toString();
				int zday = FormatUtil.parseYmd(calendarDate);
				// The first marked row sets both bounds and later rows only raise periodEnd: rows
				// 2 and 5 marked with days d and d+3 give periodStart d and periodEnd d+3.
				if (periodStart == 0) {
					periodStart = zday;
					periodEnd = zday;
					firstSelected = i;
				}
				if (periodEnd < zday) {
					periodEnd = zday;
				}
				lastSelected = i;
			}
		}
		// Lücken zwischen erster und letzter Markierung auffüllen
		if (firstSelected >= 0) {
			int j =  firstSelected;
			while (j <= lastSelected) {	
				RecordSet row = antragRows.get(j); 
				char status = row.fields[3].charAt(0);
				if ( status == ' ') {
					row.fields[3] = "A"; 
					antragRows.set(j,row);
				}
				j++;
			}       		
		}

		// Both bounds are formatted with minutesToDate; with nothing marked both fields show
		// "00.00.0000".
		if (periodStart > 0) {
			startDate = FormatUtil.minutesToDate(periodStart);
			endDate = FormatUtil.minutesToDate(periodEnd);
		} else {
			endDate  = startDate = "00.00.0000";
		}
		startDateField.setText(startDate); 
		endDateField.setText(endDate); 
	}

	/* Kontextmenü-Einträge */
	private static final int ANTRAG_INFO_ID = 0;
	/**
	 * Used both as menu item ids in onCreateContextMenu and as the switch cases when an item is
	 * chosen.
	 */
	private static final int ANTRAG_CANCEL_ID = 1;

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) { 
		// The row position arrives as the menu group id, because onCreateContextMenu passes it
		// there.
		int selectedPosition = menuItem.getGroupId();
		int menuId = menuItem.getItemId();
		boolean result = true; 
		RecordSet antragRow = antragRows.get(selectedPosition);
		String message;
		switch (menuId) {
		case ANTRAG_INFO_ID: 
			String request = "'ZGIZG','"
				+ userKey + antragRow.fields[5] + "0000',";
			new DmshWorker(messageHandler, "DMSH", request);
			break; 
		case ANTRAG_CANCEL_ID: 
			// The cancel request sends the row's fields[1] and the first two characters of its
			// fields[2].
			String tokenizedLeaveType =  antragRow.fields[2].substring(0,2);
			
			request = "'LANTS','"
				+ userKey + "','"
				+ antragRow.fields[1]+ "','" 
				+ tokenizedLeaveType + "'";
			ArrayList<RecordSet> resultList = new ArrayList<RecordSet>(); 
			BsmConnection.acquireLock();
			int responseStatus = serverClient.fetchRecords(request, resultList);
			BsmConnection.releaseLock();
			if (responseStatus != 0) {
				message = "Fehler beim Senden Antrag Storno" 
						+ serverClient.errorMessage;                    
				showMessage(message);
				break;
			}
			RecordSet resultRow = resultList.get(0);
			char status = resultRow.fields[0].charAt(0);
			message = resultRow.fields[1];
			showMessage(message); 
			// Unless the reply status is 'f', the calendar is reloaded so the cancelled entry's
			// new state shows.
			if ( status != 'f') {
				// Kalender neu laden
				loadCalendar();
			}
			break;
		default : 
			result = false; 
			break;
		}
		return result;
	}

	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appContext is refreshed on every creation so the static handler always uses the latest
		// instance.
		appContext = this;
		// A screen made again (e.g. the phone turned) keeps the static calendar where it was.
		if (savedInstanceState == null) {
			baseTime = FormatUtil.parseDottedDate(currentDate);
			// Adds one day of 24 * 60 units to the parsed currentDate; currentDate is then
			// rewritten from this value.
			baseTime = baseTime + 1 * 24 * 60; 

			currentTime = baseTime;
			currentDate = FormatUtil.minutesToDate(baseTime);
		}
		calendarType = 6;

		setContentView(R.layout.antrag);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo){    
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position; 
		RecordSet antragRow = antragRows.get(position);
		char status = antragRow.fields[3].charAt(0);
		if ((status == 'a') || (status == 'g') || (status == 'n')) {
			menu.setHeaderTitle("Antrag am " + antragRow.fields[1]);
			menu.add(position, ANTRAG_INFO_ID, Menu.NONE, "Antrag Info anzeigen");
			menu.add(position, ANTRAG_CANCEL_ID, Menu.NONE, "Antrag Stornieren"); 
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override 
	protected void onPause() {
		// Saving here keeps the choices even when the activity is left without the cancel button.
		super.onPause();
		savePreferences();    
	}

	@Override
	protected void onResume() {
		super.onResume();  
		startDateField  = (EditText) findViewById(R.id.anvDatum);
		endDateField  = (EditText) findViewById(R.id.anbDatum);
		commentField  = (EditText) findViewById(R.id.anKomm);
		leaveTypeSpinner = (Spinner) findViewById(R.id.anZeitart);
		leaveTypeSpinner.setOnItemSelectedListener(leaveTypeSelectedListener);

		deputySpinner = (Spinner) findViewById(R.id.anVertreter);
		deputySpinner.setOnItemSelectedListener(deputySelectedListener);
		supervisorSpinner = (Spinner) findViewById(R.id.anVorgesetzter);
		supervisorSpinner.setOnItemSelectedListener(supervisorSelectedListener);

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, leaveTypes);
		spinnerAdapter.setDropDownViewResource
		(android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<String> deputyAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, deputyNames);
		deputyAdapter.setDropDownViewResource
		(android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<String> supervisorAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, supervisorNames);
		supervisorAdapter.setDropDownViewResource
		(android.R.layout.simple_spinner_dropdown_item);

		serverClient = new DmslRequest();

		SharedPreferences preferences = 
			this.getPreferences(Context.MODE_PRIVATE);
		String key = "Antragzeitart";
		// A one-space default keeps the equals comparisons in loadRecipients from running on null.
		leaveType = preferences.getString(key, " ");   
		key = "Antragvgpersnrx";
		supervisorId = preferences.getString(key, " ");   
		key = "Antragvepersnx";
		deputyId = preferences.getString(key, " ");   
		key = "Antragkomment";
		comment = preferences.getString(key, null);   
		loadRecipients();
		leaveTypeSpinner.setAdapter(spinnerAdapter);
		deputySpinner.setAdapter(deputyAdapter);
		supervisorSpinner.setAdapter(supervisorAdapter);
		if ( leaveTypeIndex >= 0) {
			leaveTypeSpinner.setSelection(leaveTypeIndex);
		}
		if ( supervisorIndex >= 0) {
			supervisorSpinner.setSelection(supervisorIndex);
		}
		if ( deputyIndex >= 0) {
			deputySpinner.setSelection(deputyIndex);
		}
		if ( comment !=null) {
			commentField.setText(comment);
		}

		// Created anew on each resume, so header values from an earlier exchange are not reused.
		workflowRecord  = new WeltaRia2();
		loadWorkflow(workflowKey);
		// loadWorkflow may append to leaveTypes after the adapter was set, so the spinner is told
		// the data changed.
		spinnerAdapter.notifyDataSetChanged();

		calendarView = findViewById(R.id.anKalenderView);
		recipientView = findViewById(R.id.anEmpfaengerView);
		calendarButton = findViewById(R.id.anButKalender);
		calendarButton.setOnClickListener(buttonClickListener);

		recipientButton = findViewById(R.id.anButEmpfaenger);
		recipientButton.setOnClickListener(buttonClickListener);

		sendButton  = findViewById(R.id.anButSenden);
		sendButton.setOnClickListener(buttonClickListener);
		
		cancelButton = findViewById(R.id.anButAbbruch);
		cancelButton.setOnClickListener(buttonClickListener);

		buttonBar = findViewById(R.id.anButtonView);

		// selectedNavButton briefly holds the next and previous buttons to wire them, then is
		// nulled so the first selectButton call has no previous button to restore.
		selectedNavButton = findViewById(R.id.anButNext);
		selectedNavButton.setOnClickListener(buttonClickListener);
		selectedNavButton = findViewById(R.id.anButPrev);
		selectedNavButton.setOnClickListener(buttonClickListener);
		selectedNavButton = null; 

		antragList = (ListView)findViewById(R.id.AntragList);
		antragList.setOnItemClickListener(listItemClickListener);
		// Long presses on list rows then reach onCreateContextMenu.
		registerForContextMenu(antragList);
		calendarView.setVisibility(View.VISIBLE);
		recipientView.setVisibility(View.GONE);
		loadCalendar();
		updateRangeDisplay();
		selectButton(calendarButton);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
