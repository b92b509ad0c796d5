/*
 * Mail screen with three panels (recipient search, message text and mail list), of which setView
 * shows one at a time and records it in currentView. Every button goes through one click listener
 * that switches on the view id. Searches and mail loading fill items through
 * DmslRequest.fetchRecords with a quoted query. Sending, deleting and friend entries go through
 * exchange calls on the two record objects, each bracketed by BsmConnection.acquireLock and
 * releaseLock. items, adapter, selectedItem and selectedIndex are shared by the list listeners and
 * the buttons, so each button acts on whichever row was picked last.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.weltaria.ColorPalette;
import app.weltaria.ExtendedMessage;
import app.weltaria.ShortMessage;
import app.codec.FormatUtil;

/**
 * sending and receiving mail
 *
 */
public class MailSend extends Activity {
	/**
	 * Static copy of the activity set in onCreate and used to build the list adapters.
	 */
	private static Context context;
	private EditText nameField;
	private EditText messageField;
	private EditText searchField;
	/**
	 * The panel setView showed last; it is null until onCreate calls setView, so the first call
	 * never returns early.
	 */
	private View buttonView, currentView, textPanel, mailPanel, recipientPanel;
	private TextView fromLabel, messageLabel;
	private ListView recipientList, mailList;
	/**
	 * Rows of whichever list was loaded last, recipient search or mail list; each load replaces it
	 * with a new list, and both item listeners read it by position.
	 */
	private ArrayList<RecordSet> items;
	private DmslRequest loader;
	private MailRecipientAdapter adapter;
	/**
	 * Row the buttons act on; fields[0] is shown and sent as the name, and fields[1] is sent as
	 * the serial or friend number.
	 */
	private RecordSet selectedItem;
	/**
	 * One record object is reused for sending (exchange 17) and deleting (exchange 16).
	 */
	private ExtendedMessage mailRecord;
	private ShortMessage friendRecord;
	/**
	 * When [0] is checked the mail is sent with kind "f", otherwise with "n".
	 */
	private RadioButton[] radioButtons = new RadioButton[2];

	/**
	 * Index of the mail shown in the labels; -1 when no item is shown (showItem) or a recipient
	 * was chosen instead.
	 */
	public static int selectedIndex;

	// Moves focus after the return key
	private final OnKeyListener keyListener = new OnKeyListener() {
		// Enter moves focus to the nearest view below; when there is none, the soft keyboard is
		// hidden instead. Returning true consumes the key-down, and every other key passes
		// through.
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
				View next = view.focusSearch(View.FOCUS_DOWN);
				view.clearFocus();
				if (next != null) {
					next.requestFocus();
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				return true;
			}
			return false;
		}
	};
	public OnClickListener clickListener = new OnClickListener() {

		public void onClick(final View view) {
			// Set only by the three abbruch buttons; finish runs after the switch.
			boolean quit = false;

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			switch (view.getId()) {

			/*
			 * Message text screen
			 */
			case R.id.mailtextabbruch:
				quit = true;
				break;
			case R.id.mailtexteingang:
				setView(mailPanel);
				loadMails();
				break;
			case R.id.mailtextsenden:
				// Make sure text Screen is displayed
				if (currentView != textPanel) {
					setView(textPanel);
					break;
				}

				// Send
				mailRecord.serial = selectedItem.fields[1];
				// Together counter and flags stamp the message with the current minute from
				// FormatUtil and the milliseconds within that minute, narrowed to short; deleting
				// later sets these same two fields from fields[5] and fields[6] of a listed mail.
				mailRecord.counter = FormatUtil.currentMinutes();
				mailRecord.flags = (short) FormatUtil.millisWithinMinute();
				mailRecord.ownerName = selectedItem.fields[0];
				mailRecord.dateText = AC100.session.personnelNumber;
				mailRecord.senderName = AC100.session.userName;
				mailRecord.kind = radioButtons[0].isChecked() ? "f" : "n";
				mailRecord.payload = messageField.getText().toString().trim();
				mailRecord.payloadLength = (short) mailRecord.payload.length();
				mailRecord.notes = " ";

				// Every exchange call is bracketed by acquireLock and releaseLock.
				BsmConnection.acquireLock();
				// A return code of 0 means success; any other value shows errorMessage in the
				// toast.
				int rc = mailRecord.exchange(17, 1);
				BsmConnection.releaseLock();

				Toast.makeText(
						MailSend.this,
						rc != 0 ? "Error writing Message:"
								+ mailRecord.errorMessage : "Message gesendet:"
								+ mailRecord.ownerName, Toast.LENGTH_LONG)
						.show();
				break;

			/*
			 * Recipient search screen
			 */
			case R.id.mailempfabbruch:
				quit = true;
				break;
			case R.id.mailempfeingang:
				setView(mailPanel);
				loadMails();
				break;

			case R.id.mailtextsuchen:
			case R.id.mailempfsuchen:
				// Both search buttons share this case: away from the recipient panel they only
				// switch to it, and they search only when it is already shown.
				if (currentView == recipientPanel) {
					String name = searchField.getText().toString().trim();
					items = new ArrayList<RecordSet>();
					// Personnel number 12 and name O'Neil give 'LFRST','12','O''Neil'.
					String query = "'LFRST','"
							+ quoteLiteral(AC100.session.personnelNumber) + "','"
							+ quoteLiteral(name) + "'";
					BsmConnection.acquireLock();
					int searchRc = loader.fetchRecords(query, items);
					BsmConnection.releaseLock();
					// Even after an error the adapter below is rebuilt over the new list, which
					// may be empty, so the previous results disappear.
					if (searchRc != 0) {
						Toast.makeText(MailSend.this,
								"Error getting Data:" + loader.errorMessage,
								Toast.LENGTH_LONG).show();
					}
					adapter = new MailRecipientAdapter(context,
							R.layout.mailempflistrow, items, 'e');
					recipientList.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else
					setView(recipientPanel);
				break;

			/*
			 * Mail list screen
			 */
			case R.id.mailmailabbruch:
				quit = true;
				break;
			case R.id.mailmailantwort:
				// The chosen mail row stays in selectedItem, so a later send goes to its fields[0]
				// and fields[1].
				if (selectedItem != null) {
					setView(textPanel);
					nameField.setText(selectedItem.fields[0]);
				}
				break;
			case R.id.mailmailloeschen:
				// A row chosen on the recipient panel has selectedIndex -1, so only a mail from
				// the list can be deleted.
				if (selectedItem != null && selectedIndex >= 0) {
					mailRecord.serial = AC100.session.personnelNumber;
					try {
						mailRecord.counter = Integer
								.parseInt(selectedItem.fields[5]);
						mailRecord.flags = (short) Integer
								.parseInt(selectedItem.fields[6]);
					} catch (NumberFormatException nfe) {
						Toast.makeText(
								MailSend.this,
								"Falsches Mail datum:" + selectedItem.fields[5]
										+ " " + selectedItem.fields[6],
								Toast.LENGTH_LONG).show();
					}
					BsmConnection.acquireLock();
					int deleteRc = mailRecord.exchange(16, 1);
					BsmConnection.releaseLock();
					if (deleteRc != 0) {
						Toast.makeText(
								MailSend.this,
								"Fehle beim l\u00f6schen der Mail:"
										+ mailRecord.errorMessage,
								Toast.LENGTH_LONG).show();
						break; // the mail stays listed
					}
					// showItem at the same index then shows the mail that moved into that place;
					// with three mails, deleting index 2 leaves a size of 2, so showItem(2) clears
					// the labels and the selection.
					items.remove(selectedIndex);
					adapter.notifyDataSetChanged();
					showItem(selectedIndex);
				}
				break;
			case R.id.mailmailfreund:

				if (selectedItem != null) {
					// in meine Freundliste aufnehmen
					friendRecord.code = AC100.session.personnelNumber;
					friendRecord.number = selectedItem.fields[1];
					friendRecord.dateText = "                         ";
					BsmConnection.acquireLock();
					friendRecord.exchange(17, 1);
					// in seine Freundliste aufnehmen
					friendRecord.number = AC100.session.personnelNumber;
					friendRecord.code = selectedItem.fields[1];
					int friendRc = friendRecord.exchange(17, 1);
					BsmConnection.releaseLock();
					Toast.makeText(
							MailSend.this,
							friendRc != 0 ? "Fehler beim eintragen Freudliste:"
									+ friendRecord.errorMessage
									: "In Freundliste eintragen:"
											+ selectedItem.fields[0],
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			if (quit)
				try {
					finish();
				} catch (Throwable t) {
				}
		}
	};
	
	/**
	 * Replaces items with the user's mails and binds them to mailList in adapter mode 'm'; it does
	 * not change the selection, so onCreate follows it with showItem(0).
	 */
	public void loadMails() {
		items = new ArrayList<RecordSet>();
		String query = "'LMSG','" + quoteLiteral(AC100.session.personnelNumber) + "'";
		BsmConnection.acquireLock();
		int rc = loader.fetchRecords(query, items);
		BsmConnection.releaseLock();
		if (rc != 0) {
			Toast.makeText(
					MailSend.this,
					"Fehler beim abholen Messages:" + loader.errorMessage,
					Toast.LENGTH_LONG).show();
		}
		adapter = new MailRecipientAdapter(context, R.layout.mailempflistrow,
				items, 'm');
		mailList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	// Doubles single quotes so the value stays within its quoted argument
	private static String quoteLiteral(String value) {
		// Null gives null; "a'b" becomes "a''b".
		return value == null ? null : value.replace("'", "''");
	}

	private final OnItemClickListener recipientClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {
			setView(textPanel);
			// position indexes items, which the last search filled for this list.
			selectedItem = items.get(position);
			selectedIndex = -1; // a recipient, no mail of the list
			nameField.setText(selectedItem.fields[0]);
		}
	};

	private final OnItemClickListener mailClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {

			showItem(position);
			view.invalidate();
			adapter.notifyDataSetChanged();
		}
	};

	public void showItem(int position) {
		// A position at or past the end, including showItem(0) on an empty list, clears the
		// selection and both labels.
		if (position >= items.size()) {
			selectedIndex = -1;
			selectedItem = null;
			fromLabel.setText("");
			messageLabel.setText("");
		} else {
			selectedItem = items.get(position);
			selectedIndex = position;
			fromLabel.setBackgroundColor(ColorPalette.paletteColors[11]);
			messageLabel.setBackgroundColor(ColorPalette.secondaryColor);
			fromLabel.setText(selectedItem.fields[0] + " "
					+ selectedItem.fields[4]);
			messageLabel.setText(selectedItem.fields[3]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to be set before any adapter is built, since loadMails and the search pass it to the
		// adapter.
		context = this;

		// Prepare activity
		setContentView(R.layout.mailsend);
		// Text screen
		nameField = (EditText) findViewById(R.id.mailsendname);
		nameField.setText("");
		nameField.setOnKeyListener(keyListener);
		messageField = (EditText) findViewById(R.id.mailsendmess);
		messageField.setText("");
		messageField.setOnKeyListener(keyListener);
		searchField = (EditText) findViewById(R.id.mailsendsuch);
		searchField.setText("");
		searchField.setOnKeyListener(keyListener);

		// buttonView is only a temporary here; all eleven buttons share clickListener.
		buttonView = findViewById(R.id.mailtextsenden);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailtextabbruch);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailtextsuchen);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailtexteingang);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailempfsuchen);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailempfeingang);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailempfabbruch);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailmailantwort);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailmailabbruch);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailmailloeschen);
		buttonView.setOnClickListener(clickListener);
		buttonView = findViewById(R.id.mailmailfreund);
		buttonView.setOnClickListener(clickListener);

		textPanel = findViewById(R.id.mailsendTextView);
		radioButtons[0] = (RadioButton) findViewById(R.id.mailsendfreund);
		radioButtons[1] = (RadioButton) findViewById(R.id.mailsendnofreund);

		recipientPanel = findViewById(R.id.mailsendEmpfView);
		mailPanel = findViewById(R.id.mailsendMailView);
		fromLabel = (TextView) findViewById(R.id.mailsendFrom);
		messageLabel = (TextView) findViewById(R.id.mailsendMsg);
		recipientList = (ListView) findViewById(R.id.mailsendEmpfList);
		recipientList.setOnItemClickListener(recipientClickListener);
		mailList = (ListView) findViewById(R.id.mailsendMailList);
		mailList.setOnItemClickListener(mailClickListener);

		loader = new DmslRequest();
		mailRecord = new ExtendedMessage();
		friendRecord = new ShortMessage();

		// A pending mail opens the mail list with its first mail shown; otherwise the recipient
		// search opens.
		if (AC100.mailPending) {
			setView(mailPanel);
			loadMails();
			showItem(0);
		} else
			setView(recipientPanel);

	}

	// Shows the given panel
	public void setView(View view) {
		// Returning early keeps typed text, because only a real switch to the text panel resets
		// the message to its default text and checks radio button [0].
		if (currentView == view)
			return;

		if (view == recipientPanel) {
			textPanel.setVisibility(View.GONE);
			mailPanel.setVisibility(View.GONE);
			recipientPanel.setVisibility(View.VISIBLE);
		}

		if (view == textPanel) {
			textPanel.setVisibility(View.VISIBLE);
			mailPanel.setVisibility(View.GONE);
			recipientPanel.setVisibility(View.GONE);
			messageField.requestFocus();
			messageField
					.setText("Bitte nehmen Sie mich in Ihre Freundliste auf\n\n"
							+ "Viele Gr\u00fc\u00dfe\n\n" + AC100.session.userName);
			radioButtons[0].setChecked(true);
			radioButtons[1].setChecked(false);
		}

		if (view == mailPanel) {
			textPanel.setVisibility(View.GONE);
			recipientPanel.setVisibility(View.GONE);
			mailPanel.setVisibility(View.VISIBLE);
		}

		textPanel.invalidate();
		recipientPanel.invalidate();
		// Recorded last so the next call can tell whether the panel already shows.
		currentView = view;
	}

}
