/*
 * Lists pending requests fetched from a server for the user in userId, shows the details of a
 * clicked request, lets the user approve or reject it and can show a department calendar for it.
 * onResume looks up the views, attaches buttonListener and itemListener, creates the DmslRequest
 * and calls loadRequests; every server call is wrapped in BsmConnection.acquireLock and
 * releaseLock. selectedIndex links a list click to the buttons: it is -1 while no row is chosen,
 * and the approve, reject and calendar buttons check it before indexing requests. togglePanels
 * switches between the request panel and the calendar panel and swaps the matching switch buttons.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.weltaria.ColorPalette;

public class Genehmigung extends Activity {
    private Context activityContext;

    /**
     * Created anew in each onResume; fetchRecords returns 0 on success and fills the passed list,
     * otherwise errorMessage holds the reason.
     */
    private DmslRequest service;

    /** Liste der offenen Anträge u.ä. */
    private ArrayList<RecordSet> requests;
    /**
     * Liste mit dem Datensatz wie er vom Server zurück kommt. Index 0 enthält dabei die
     * Rückmeldung des Servers
     */
    private ArrayList<RecordSet> calendarEntries;

    private ListView requestList;
    private TableLayout calendarTable;
    private View requestPanel;
    private View calendarPanel;
    private TextView requestView;
    private TextView nameView;
    private TextView timeKindView;
    private TextView commentView;
    private TextView kindView;
    private TextView deptCalendarText;

    private String name;
    private String timeKind;
    private String period;
    private String comment;
    private String hint;
    private View requestButton;
    private View calendarButton;
    private View actionButton;

    /**
     * Index into requests of the clicked row; set by itemListener, reset to -1 after a server
     * action that did not report failure and on every resume.
     */
    private int selectedIndex = -1; // es ist zunächst noch kein Antrag angeklickt

    /** Benutzerkennung für die Serveranfragen */
    public static String userId;
    private AuthorizationListAdapter adapter;

    /**
     * Shared by all four buttons; the two panel buttons act locally, while approve and reject only
     * choose an action code that the server step below sends.
     */
    public View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Panel buttons leave action at the space character, so the server step is skipped for
            // them.
            char action = ' '; // 'g' genehmigen, 'a' ablehnen, ' ' keine Serverfunktion
            String errorMsg = "es ist noch kein Antrag aktiv";
            switch (view.getId()) {
                case R.id.genButAnt:  // zur Antragsansicht umschalten
                    togglePanels(requestPanel);
                    break;
                case R.id.genButGen:  // genehmigen
                    if (selectedIndex >= 0) action = 'g'; // nur anwendbar wenn eine Zeile angeklickt ist
                    else showToast(errorMsg);
                    break;
                case R.id.genButKal:  // Kalender zum Antrag anzeigen
                    if (selectedIndex >= 0) { // nur wenn Antrag angeklickt ist
                        togglePanels(calendarPanel);
                        showCalendar(selectedIndex);
                    } else  {
                        errorMsg = "bitte erst einen Antrag anklicken";
                        showToast(errorMsg);
                    }
                    break;
                case R.id.genButAbl:   // ablehnen
                    if (selectedIndex >= 0) action = 'a'; // nur anwendbar wenn eine Zeile angeklickt ist
                    else showToast(errorMsg);
                    break;
            }
            // The space character is 0x20 and both 'g' and 'a' lie above it, so only approve and
            // reject reach this branch, and only with a valid selectedIndex.
            if (action > 0x20) {  // Funktion auf dem Server ausführen
                RecordSet request = requests.get(selectedIndex);
                // Builds a quoted, comma separated command: code LZGAG, field 6 and field 0 of the
                // request, the action and the user. Field 6 "K1", field 0 "g", action 'a' and user
                // "u" give 'LZGAG','K1','g','a','u'.
                String cmd = "'LZGAG','" + request.fields[6] + "','" + request.fields[0] + "','" + action + "','" + userId + "'";
                ArrayList<RecordSet> response = new ArrayList<>();
                BsmConnection.acquireLock();
                int result = service.fetchRecords(cmd, response);
                BsmConnection.releaseLock();
                String message;
                // On a fetch error request still points at the selected list row, so the status
                // check below reads that row's field 0 instead of a server reply.
                if (result != 0) {
                    message = "Fehler beim genehigen Antrag:" + service.errorMessage;
                } else {
                    // Index 0 of the reply is the server's answer: field 0 starts with a status
                    // character and field 1 carries the message text.
                    request = response.get(0);
                    message = request.fields[1];
                }
                showToast(message);

                // A leading 'f' means the server refused; otherwise the list is reloaded and the
                // details are cleared, because the old index may now point at another row.
                if (request.fields[0].charAt(0) != 'f') {
                    loadRequests();
                    // die Details verschwinden nach einer Funktion
                    selectedIndex = -1;
                    nameView.setText(null);
                    timeKindView.setText(null);
                    requestView.setText(null);
                    commentView.setText(null);
                    kindView.setText(null);
                }
                // Both outcomes return to the request panel, also when the action was started from
                // the calendar view.
                togglePanels(requestPanel);
            }
        }
    };

    /**
     * Remembers the clicked position and copies fields 1 to 5 of that row into the detail views;
     * the first character of field 0 picks the hint text.
     */
    private final AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RecordSet anItem = requests.get(position);
            char inhalt = anItem.fields[0].charAt(0); // 'g' Genehmigung, 'm' Mitzeichnung, 'v' Vertretung
            selectedIndex = position; // Zeigt an das ein Antrag aus der Liste ausgewählt wurde
            name = anItem.fields[1];
            timeKind = anItem.fields[2];
            // Fields 3 and 4 are joined with " - ", so "01.02." and "05.02." show as "01.02. -
            // 05.02.".
            period = anItem.fields[3] + " - " + anItem.fields[4];
            comment = anItem.fields[5];

            // For any other first character hint keeps the text of the previous click, or null
            // before the first one.
            switch (inhalt) {
                case 'g':
                    hint = "bitte um Genehmigung"; break;
                case 'm':
                    hint = "bitte um Mitzeichnung"; break;
                case 'v':
                    hint = "bitte um Vertretung"; break;
            }

            nameView.setText(name);
            timeKindView.setText(timeKind);
            requestView.setText(period);
            commentView.setText(comment);
            kindView.setText(hint);
        }
    };

    /**
     * Holt die Liste der Anträge vom Server
     */
    private void loadRequests() {
        // A fresh list per call; the server puts its status reply at index 0, ahead of the
        // requests.
        requests = new ArrayList<>();
        String activeSelect = "'LZGGE','" + userId + "'";
        BsmConnection.acquireLock();
        int result = service.fetchRecords(activeSelect, requests);
        BsmConnection.releaseLock();
        if (result != 0) {
            showToast("Fehler beim abholen Antrag Liste:" + service.errorMessage);
        } else {
            // A leading 'f' in the status row means no usable list: its message is shown and any
            // earlier adapter is removed.
            RecordSet anItem = requests.get(0);
            if (anItem.fields[0].charAt(0) == 'f') {
                showToast(anItem.fields[1]);  // mit Meldungstext
                requestList.setAdapter(null);  // die vielleicht vorhandene Liste leeren
            } else {
                adapter = new AuthorizationListAdapter(activityContext, R.layout.genehmigunglistrow, requests, 'm');
                requestList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holt den Abteilungskalender zum ausgewählten Antrag und zeigt ihn an
     *
     * @param selectedIndex Index des ausgewählten Antrags
     */
    private void showCalendar(int selectedIndex) {
        int textColor = ColorPalette.paletteColors[17]; // Textfarbe
        // Together with COMPLEX_UNIT_MM this gives text 3 mm high on any screen density.
        int textSize = 3;

        // lp_t is used for the day cells, lp_z for the row label; both wrap their content, and the
        // 2 px right and bottom margins leave a gap between cells.
        TableRow.LayoutParams lp_t = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams lp_z = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        lp_t.setMargins(0,0,2,2);
        lp_z.setMargins(0,0,2,2);

        // Index 0 of this list is the status reply whose field 1 becomes the heading; calendar
        // rows follow from index 1.
        calendarEntries = new ArrayList<>();

        RecordSet specificRequest = requests.get(selectedIndex);
        // Provisional heading from field 3 of the request; replaced by the server's text when the
        // calendar loads.
        deptCalendarText.setText("Abteilung Kalender " + specificRequest.fields[3]);
        String requestKey = specificRequest.fields[6];
        specificRequest.fields[6].charAt(0);
        // Command code LZGAK with field 6 and field 0 of the selected request.
        String cmd = "'LZGAK','" + requestKey + "','" + specificRequest.fields[0] + "'";

        BsmConnection.acquireLock();
        int result = service.fetchRecords(cmd, calendarEntries);
        BsmConnection.releaseLock();
        if (result != 0) {
            showToast("Fehler beim abholen Abteilung Kalender:" + service.errorMessage);
        } else {
            RecordSet first = calendarEntries.get(0);
            if (first.fields[0].charAt(0) != 'f') {
                // Old rows are removed first so repeated calls do not stack calendars.
                this.calendarTable.removeAllViews();
                this.calendarTable.setColumnStretchable(0, false);
                this.calendarTable.setHorizontalScrollBarEnabled(true);
                this.calendarTable.setVerticalScrollBarEnabled(true);
                deptCalendarText.setText(first.fields[1]);
                // Starts at 1 to skip the status row; row 1 is the header and formats its day text
                // differently below.
                for (int k = 1; k < calendarEntries.size() ; k++) {
                    RecordSet localResponse = calendarEntries.get(k);
                    // The first character of field 0 minus '0' (48) is the number of day columns,
                    // so "7" gives 7 cells; only a single digit is read.
                    int menge = localResponse.fields[0].charAt(0) - 48;  // Anzahl der Tagesspalten
                    int rowColor = ColorPalette.paletteColors[11];
                    TableRow tr = new TableRow(this);  // pro Zeile eine neue TableRow
                    TextView tft = new TextView(this);
                    tft.setLayoutParams(lp_z);
                    tft.setTextSize(TypedValue.COMPLEX_UNIT_MM, textSize);
                    tft.setBackgroundColor(rowColor);
                    tft.setTextColor(textColor);
                    tft.setText(localResponse.fields[1]);  // Zeilenbeschriftung
                    tr.addView(tft);
                    // Field 2 holds 9 characters per day: the text comes from its start, offset 8
                    // is the day marker, so pos moves 8 and then 1. Day 2 starts at 18 and its
                    // marker is at 26.
                    int pos = 0; // Position im Tagesstring, je Tag 9 Zeichen
                    for (int l = 0; l < menge; l++) {
                        tft = new TextView(this);
                        tft.setLayoutParams(lp_t);
                        if (k == 1) {
                            tft.setText(localResponse.fields[2].substring(pos, pos + 2) + " " + localResponse.fields[2].substring(pos + 3, pos + 5));
                        } else
                            tft.setText(localResponse.fields[2].substring(pos, pos + 2) + " " + localResponse.fields[2].substring(pos + 2, pos + 3));
                        pos += 8;
                        // Markers '6' and '7' share one palette colour, '8' gets another and any
                        // other character a third.
                        int dayColor;
                        // Hintergrundfarbe nach dem Kennzeichen des Tages
                        switch (localResponse.fields[2].charAt(pos)) {
                            case '6':
                            case '7':
                                dayColor = ColorPalette.paletteColors[3];
                                break;
                            case '8':
                                dayColor = ColorPalette.paletteColors[4];
                                break;
                            default:
                                dayColor = ColorPalette.paletteColors[5];
                                break;
                        }
                        pos++;
                        tft.setTextSize(TypedValue.COMPLEX_UNIT_MM, textSize);
                        tft.setBackgroundColor(dayColor);
                        tft.setTextColor(textColor);
                        tft.setBackgroundColor(dayColor);
                        tr.addView(tft);
                    }
                    // The row is added only after its label and all day cells are in it.
                    this.calendarTable.addView(tr);
                }
                this.calendarTable.invalidate();
            } else showToast(first.fields[1]);
        }
    }

    /** Schaltet zwischen Antrags- und Kalenderpanel um */
    private void togglePanels(View activeField) {
        // Passing requestPanel shows it and offers the calendar button; any other view shows the
        // calendar and offers the request button, so each panel exposes the button for the other.
        if (activeField == requestPanel) {
            requestPanel.setVisibility(View.VISIBLE);
            calendarPanel.setVisibility(View.GONE);
            calendarButton.setVisibility(View.VISIBLE);
            requestButton.setVisibility(View.GONE);
        } else {
            calendarPanel.setVisibility(View.VISIBLE);
            requestPanel.setVisibility(View.GONE);
            requestButton.setVisibility(View.VISIBLE);
            calendarButton.setVisibility(View.GONE);
        }
        calendarPanel.invalidate();
        requestPanel.invalidate();
    }

    /**
     * Long duration, since server messages may need time to read.
     */
    void showToast(String myMessage) {
        Toast.makeText(this, myMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for loadRequests, which builds the adapter from inside this activity.
        activityContext = this;
        setContentView(R.layout.genehmigung);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views and listeners are bound on every resume, before loadRequests needs requestList.
        requestView = (TextView) findViewById(R.id.genAntrag);
        nameView = (TextView) findViewById(R.id.genName);
        timeKindView = (TextView) findViewById(R.id.genZeitart);
        commentView = (TextView) findViewById(R.id.genAntKom);
        kindView = (TextView) findViewById(R.id.genArt);
        deptCalendarText = (TextView) findViewById(R.id.genAbtKalText);
        requestPanel = findViewById(R.id.genAntView);
        calendarPanel = findViewById(R.id.genKalView);
        requestButton = findViewById(R.id.genButAnt);
        requestButton.setOnClickListener(buttonListener);
        calendarButton = findViewById(R.id.genButKal);
        calendarButton.setOnClickListener(buttonListener);
        actionButton = findViewById(R.id.genButGen);
        actionButton.setOnClickListener(buttonListener);
        // actionButton is reused: approve and reject both get buttonListener, which tells them
        // apart by view id.
        actionButton = findViewById(R.id.genButAbl);
        actionButton.setOnClickListener(buttonListener);
        requestList = (ListView) findViewById(R.id.GenList);
        requestList.setOnItemClickListener(itemListener);
        calendarTable = (TableLayout) findViewById(R.id.genKalTable);
        actionButton = null;

        // loadRequests must follow the view lookups and this assignment, as it uses service,
        // requestList and activityContext.
        service = new DmslRequest();
        loadRequests();
        selectedIndex = -1; // the reloaded list may differ: no request is chosen
        togglePanels(requestPanel);
    }
}
