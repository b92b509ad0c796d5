/*
 * Shows one day's bookings for the session's personnel number and lets the user correct, insert,
 * save and delete them. reloadBookings fetches the day's rows into bookings and a list adapter.
 * selectBooking copies a row into the edit fields and derives the allowed minute range from its
 * neighbours. Tapping or focusing a field makes it the target of the scale view, whose drags and
 * taps change that value within bounds. The buttons write through record.exchange, always between
 * BsmConnection.acquireLock and releaseLock, then reload and reselect. onCreate must run
 * reloadBookings before selectBooking, because selectBooking reads bookings.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.codec.FormatUtil;
import app.weltaria.ScheduleRecord;

import java.util.ArrayList;

public class BuchKorr extends Activity {

	/**
	 * Day whose bookings are fetched, in the form FormatUtil.minutesToYmd produces; it is public
	 * static and must be set before the activity is created, since onCreate parses it.
	 */
	public static String currentDate;
	/**
	 * Position of the edited row in bookings, or -1 when no row is selected; the buttons check
	 * this before touching current.
	 */
	public static int selectedIndex;
	/**
	 * Date shown in dateField in dotted form; reloadBookings compares it with each row's
	 * fields[1].
	 */
	private static String displayDate;

	/**
	 * Edit buffer for the selected row; selectBooking fills it and the touch handler and buttons
	 * change it, and fillRecord copies it into record.
	 */
	private String fromText, toText, comment, typeCode, orderNumber;
	/**
	 * Start and end of the edited range in minutes; the scale keeps fromMinute no greater than
	 * toMinute.
	 */
	private int fromMinute, toMinute;
	private EditText fromField, toField, commentField, timeTypeField,
			timeTypeSmallField, orderField, dateField;
	/**
	 * Id of the field the scale view currently edits, set by clickListener; -1 means no field, so
	 * drags change nothing.
	 */
	private int pendingFieldId = -1;
	private TextView scaleView;
	private View actionButton, sectionView;
	private ListView bookingList;
	/**
	 * Fetches the day's rows in reloadBookings.
	 */
	private DmslRequest query;
	/**
	 * Reused for every read, write and delete; each use overwrites its key fields first.
	 */
	private ScheduleRecord record;
	/**
	 * Row currently selected, an element of bookings.
	 */
	private RecordSet current;
	private BookingListAdapter adapter;
	/**
	 * Rows of the current day in display order; the insert buttons add unsaved rows here until the
	 * next reload replaces the list.
	 */
	private ArrayList<RecordSet> bookings;
	/**
	 * Set in onCreate so reloadBookings can build the adapter.
	 */
	private static Context context;
	/**
	 * First row whose date equals displayDate, or 0; the delete button reselects it after
	 * reloading.
	 */
	private static int matchIndex;
	private static int orderIndex;
	/**
	 * Order last found by findOrderLabel or chosen on the scale.
	 */
	private static RecordSet currentOrder;
	/**
	 * Touch state of the scale view, shared between the down, move and up events of one gesture;
	 * scaleWidth stays 0 until the first touch measures the view.
	 */
	private static float touchStartX, dragDeltaX, scaleWidth, scaleHeight,
			scaleMidY;
	/**
	 * Working minute value of the start or end field while the scale edits it; the touch handler
	 * clamps it to minMinute through maxMinute.
	 */
	private static int minuteValue;
	/**
	 * dateMinutes is the edited date in minutes, min/maxMinute the range selectBooking allows for
	 * the row, and min/maxDate the allowed date range set in onCreate.
	 */
	private static int dateMinutes, typeIndex, maxMinute, minMinute, maxDate,
			minDate;
	/**
	 * Parallel to timeTypeNames: the same index gives a code and its display name.
	 */
	private static String[] timeTypeCodes = { "AN", "RA", "RZ" };
	private static String[] timeTypeNames = { "Arbeit Firma", "Arbeit Kunde",
			"Fahrzeit" };
	private static final int timeTypeCount = timeTypeCodes.length;
	/**
	 * Index into timeTypeCodes, set by findTimeTypeName and moved by the scale.
	 */
	private static int timeTypeIndex;
	/**
	 * 'n' while the edited row is new and unsaved, 'u' for an existing row; it decides which
	 * exchange codes bookOk uses and which audit fields fillRecord sets.
	 */
	private char state;
	/**
	 * Lets Enter in the comment field finish editing instead of adding a line.
	 */
	private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				// Moving focus up leaves the text field; if no view lies above, focus is only
				// cleared.
				view.clearFocus();
				View v = view.focusSearch(View.FOCUS_UP);
				if (v != null)
					v.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				// Consuming the key stops the field from also inserting a newline.
				return true;
			} else
				return false;
		}
	};
	/**
	 * Routes focus gain to clickListener, so focus moved by the keyboard or by requestFocus also
	 * makes that field the scale's target.
	 */
	public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View view, boolean hasFocus) {
			// Losing focus leaves pendingFieldId unchanged, so the scale keeps editing the last
			// chosen field.
			if (hasFocus == true) {
				clickListener.onClick(view);
			}
		}
	};

	/**
	 * Selects which field the scale view edits and loads that field's current value into the
	 * working variable the touch handler changes.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.bukodatum: {
				pendingFieldId = id;
				scaleView.setText("-     Datum     +");
				scaleView.invalidate();
				// The date is edited as a minute count, which the touch handler moves in whole
				// days.
				dateMinutes = FormatUtil.parseDottedDate(displayDate);
				return;
			}
			case R.id.bukovon: {
				pendingFieldId = id;
				scaleView.setText("-     von Uhrzeit     +");
				scaleView.invalidate();
				// Before editing starts, an end earlier than the start is raised to the start so
				// the scale begins from a valid range.
				if (fromMinute > toMinute) {
					toText = fromText;
					toMinute = fromMinute;
					toField.setText(toText);
					toField.invalidate();
				}
				// The start field edits a copy of fromMinute; the touch handler writes it back.
				minuteValue = fromMinute;
				return;
			}
			case R.id.bukobis: {
				pendingFieldId = id;
				scaleView.setText("-     bis Uhrzeit     +");
				scaleView.invalidate();
				if (fromMinute > toMinute) {
					toText = fromText;
					toMinute = fromMinute;
					toField.setText(toText);
					toField.invalidate();
				}
				// The end is taken from toText rather than toMinute, so it matches what the field
				// shows.
				minuteValue = FormatUtil.parseMinuteDigits(toText);
				return;
			}
			// Only the scale label changes; typeIndex keeps its value from selectBooking as the
			// starting point.
			case R.id.bukozeitart: {
				pendingFieldId = id;
				scaleView.setText("-     Zeitart     +");
				scaleView.invalidate();
				return;
			}
			case R.id.bukoaufzeitart: {
				pendingFieldId = id;
				scaleView.setText("-     Zeitart     +");
				scaleView.invalidate();
				return;
			}
			// orderIndex keeps the value findOrderLabel left, -1 when the order was not found, and
			// the touch handler clamps it before use.
			case R.id.bukoaufauftrag: {
				pendingFieldId = id;
				scaleView.setText("-     Auftrag      +");
				scaleView.invalidate();
				return;
			}
			}
		}
	};
	/**
	 * Sets orderIndex and currentOrder as a side effect, with orderIndex set to -1 when no order
	 * has this number. The label is fields[1] and fields[4], trimmed and joined by a space.
	 */
	private String findOrderLabel(String s) {
		String label = " ";
		currentOrder = null;

		// The loop variable is the static orderIndex itself, so the scale later starts from the
		// found order.
		for (orderIndex = 0; orderIndex < AC100.orderCount; orderIndex++) {
			currentOrder = AC100.orders.get(orderIndex);
			// fields[6] holds the order number; the same field is compared in the booking rows.
			if (s.equals(currentOrder.fields[6])) {
				label = String
						.valueOf((new StringBuilder(currentOrder.fields[1].trim()))
								.append(" ").append(
										currentOrder.fields[4].trim()));
				break;
			}
		}

		// The loop ends with orderIndex equal to orderCount when nothing matched; currentOrder
		// then still holds the last order examined, or null when there are no orders.
		if (orderIndex >= AC100.orderCount)
			orderIndex = -1;

		return label;

	}

	/**
	 * Returns the display name for a time type code, or " " when the code is unknown, and leaves
	 * its index in timeTypeIndex, -1 on no match, for the scale to start from.
	 */
	private String findTimeTypeName(String s) {
		String name = " ";

		for (timeTypeIndex = 0; timeTypeIndex < timeTypeCount; timeTypeIndex++) {
			if (s.equals(timeTypeCodes[timeTypeIndex])) {
				name = timeTypeNames[timeTypeIndex];
				break;
			}
		}

		if (timeTypeIndex >= timeTypeCount)
			timeTypeIndex = -1;

		return name;
	}

	/**
	 * Handles the five buttons: insert a gap row before or after, save, delete, and cancel. Each
	 * path that changes data reloads the list afterwards.
	 */
	public View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View view) {
			boolean endFlag = false;
			int id = view.getId();
			int i = 0;
			String fromTime = null, oldTypeCode = null;

			// The comment is typed, not set through the scale, so for type 101 it is read from the
			// field before any button acts.
			if (AC100.appState.profileType == 101) {
				comment = commentField.getText().toString();
			}

			switch (id) {
			case R.id.bukoabbruch: {
				endFlag = true;
				break;
			}

			case R.id.bukoneuvor: {

				// The gap before the selected row runs from the end of the previous row, or
				// minMinute for the first row, up to fromMinute.
				i = fromMinute;
				if (selectedIndex < 0) {
					showMessage("Es ist keine Buchung aktiv");
					break;
				} else {
					if (selectedIndex == 0)
						i = minMinute;
					else {
						i = FormatUtil
								.parseMinuteDigits(bookings
										.get(selectedIndex - 1).fields[3]);
					}
					// Equal bounds mean the rows touch, so there is no time to fill.
					if (fromMinute == i) {
						showMessage("Vor dieser Buchung ist kein Platz mehr");
						break;
					} else {
						// An unsaved row is reused as it is instead of inserting another one in
						// front of it.
						if ((state != 'n')
								&& (current.fields[8].charAt(0) != 'w')
								&& (current.fields[8].charAt(0) != 'n')) {
							// The new row copies the selected row's date and texts, spans the gap,
							// gets a placeholder key and is marked 'n'. Example: previous row ends
							// at 540, current starts at 630, so the new row runs from 540 to 630.
							RecordSet localRS = new RecordSet(
									current.count);
							localRS.fields[0] = current.fields[0];
							localRS.fields[1] = current.fields[1];
							localRS.fields[2] = FormatUtil.formatDuration(i);
							localRS.fields[3] = FormatUtil
									.formatDuration(fromMinute);
							localRS.fields[4] = current.fields[4];
							localRS.fields[5] = current.fields[5];
							localRS.fields[6] = current.fields[6];
							localRS.fields[7] = AC100.session.personnelNumber
									+ "0000AN";
							localRS.fields[8] = "n";
							localRS.fields[9] = current.fields[9];
							// Inserting at selectedIndex pushes the current row down one place, so
							// selectedIndex now points at the new row.
							bookings.add(selectedIndex,
									localRS);
						}

						// selectBooking resets state from the row; the row is 'n', so state stays
						// 'n'.
						state = 'n';
						selectBooking(selectedIndex);
						fromField.requestFocus();
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
			// The gap after the selected row runs from toMinute up to the start of the next row,
			// or maxMinute for the last row.
			case R.id.bukoneunach: {

				i = toMinute;
				if (selectedIndex < 0) {
					showMessage("Es ist keine Buchung aktiv");
					break;
				} else {
					if (selectedIndex == (bookings.size() - 1))
						i = maxMinute;
					else {
						i = FormatUtil
								.parseMinuteDigits(bookings
										.get(selectedIndex + 1).fields[2]);
					}
					if (i == toMinute) {
						showMessage("Hinter dieser Buchung ist kein Platz mehr");
						break;
					} else {
						// Same rule as before-insert: an unsaved row is not given a second unsaved
						// neighbour.
						if ((state != 'n')
								&& (current.fields[8].charAt(0) != 'w')
								&& (current.fields[8].charAt(0) != 'n')) {
							RecordSet localRS = new RecordSet(
									current.count);
							localRS.fields[0] = current.fields[0];
							localRS.fields[1] = current.fields[1];
							localRS.fields[2] = FormatUtil.formatDuration(toMinute);
							localRS.fields[3] = FormatUtil.formatDuration(i);
							localRS.fields[4] = current.fields[4];
							localRS.fields[5] = current.fields[5];
							localRS.fields[6] = current.fields[6];
							localRS.fields[7] = AC100.session.personnelNumber
									+ "0000AN";
							localRS.fields[8] = "n";
							localRS.fields[9] = current.fields[9];
							// Pre-increment places the row after the current one and moves the
							// selection onto it.
							bookings.add(++selectedIndex,
									localRS);
						}

						state = 'n';
						selectBooking(selectedIndex);
						fromField.requestFocus();
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}

			// Saves the selected row in two exchanges. A new row uses a dummy key with code 4,
			// then 17. An existing row with unchanged start and type uses code 5, then 13. A
			// changed start or type uses 4 then 17, then deletes the old key with 16.
			case R.id.bukook: {

				boolean createFlag = false;
				if (selectedIndex < 0) {
					showMessage("Es ist keine Buchung aktiv, erst eine Zeile unten anklicken");
					break;
				}
				// i carries the exchange code; it is overwritten in each branch below.
				i = 5;
				fromTime = FormatUtil.formatHhMm(fromMinute);
				// 'n' and 'w' rows have no stored key yet, so the read uses a fixed placeholder
				// key.
				if ((current.fields[8].charAt(0) == 'n')
						|| (current.fields[8].charAt(0) == 'w') || (state == 'n')) {
					state = 'n';
					record.personnelNumber = "999900000000";
					record.date = "00000000";
					record.fromTime = "0000";
					record.typeCode = "AN";
					i = 4;
				} else {
					// The key lives in fields[7]: chars 0-12 are the personnelNumber, 12-20 the
					// date, 20-24 the fromTime and 24-26 the typeCode. The fromTime is the start
					// time as HH:MM text. Changing the start time or type code therefore changes
					// the key.
					record.fromTime = current.fields[7].substring(20, 24);
					record.typeCode = current.fields[7].substring(24, 26);
					// fromTime here is the four-character text of the edited start, compared with
					// the same slice of the stored key.
					if ((record.fromTime.equals(fromTime))
							&& record.typeCode.equals(typeCode)) {
						i = 5;
						createFlag = false;
					} else {
						oldTypeCode = record.typeCode;
						// Keep the old fromTime and typeCode, so that the old record can be removed
						// after the new one is written.
						fromTime = record.fromTime;
						createFlag = true;
						i = 4;
					}
					// These two slices complete the old key for the first exchange; the write then
					// replaces them with the session's number and currentDate.
					record.personnelNumber = current.fields[7].substring(0, 12);
					record.date = current.fields[7].substring(12, 20);
				}

				// Every exchange is bracketed by the lock; a new call must keep acquire and
				// release paired.
				BsmConnection.acquireLock();
				int readResult = record.exchange(i, 1);
				BsmConnection.releaseLock();
				if (readResult != 0)
					showMessage((new StringBuilder(
							"Fehler beim lesen der Buchung:")).append(
							record.errorMessage).toString());
				else {
					// The write key comes from the session and the shown day, not from the row's
					// stored key.
					record.personnelNumber = AC100.session.personnelNumber;
					record.date = currentDate;
					// Example: an unchanged existing row reads with 5 and writes with 13; the
					// other paths read with 4 and write with 17.
					i = (i == 5) ? 13 : 17;
					// fillRecord also sets fromTime and typeCode, so the new key uses the edited
					// start and type.
					fillRecord();
					BsmConnection.acquireLock();
					int writeResult = record.exchange(i, 1);
					BsmConnection.releaseLock();
					if (writeResult != 0) {
						showMessage((new StringBuilder(
								"Fehler beim lesen der Buchung:")).append(
								record.errorMessage).toString());
					} else {
						showMessage((new StringBuilder(
								"Buchung gespeichert:")).append(fromText)
								.append(" ").append(comment).toString());
					}
					// the key changed: remove the old record once the new one is written
					if (createFlag && writeResult == 0) {
						// record still holds the written key, so fromTime and typeCode are
						// restored to the old values before the delete.
						BsmConnection.acquireLock();
						record.fromTime = fromTime;
						record.typeCode = oldTypeCode;
						record.exchange(16, 1);
						BsmConnection.releaseLock();
					}

				}

				// Reloading drops unsaved rows and shows the stored state; selectBooking then
				// reselects by position.
				reloadBookings();
				selectBooking(selectedIndex);
				break;
			}
			// Deletes the selected stored row by its key.
			case R.id.bukoentf: {

				if (selectedIndex < 0) {
					showMessage("Es ist keine Buchung aktiv");
					break;
				}
				// Unsaved rows have no stored key to delete.
				if ((current.fields[8].charAt(0) == 'n')
						|| (current.fields[8].charAt(0) == 'w') || (state == 'n')) {
					showMessage("Neue Buchung kann nicht gel\u00f6scht werden");
					break;
				}
				// The key slices follow the same layout as in the save path.
				record.personnelNumber = current.fields[7].substring(0, 12);
				record.date = current.fields[7].substring(12, 20);
				record.fromTime = current.fields[7].substring(20, 24);
				record.typeCode = current.fields[7].substring(24, 26);
				BsmConnection.acquireLock();
				int deleteResult = record.exchange(16, 1);
				BsmConnection.releaseLock();
				if (deleteResult != 0) {
					showMessage((new StringBuilder(
							"Fehler beim l\u00f6schen der Buchung:")).append(
							record.errorMessage).toString());
				} else {
					showMessage((new StringBuilder(
							"Buchung gel\u00f6scht:")).append(fromText)
							.append(" ").append(comment).toString());
				}
				reloadBookings();
				// The deleted row's position may now hold another row, so the first row of the
				// shown date is selected instead.
				selectBooking(matchIndex);
			}
			}

			if (endFlag) {
				// Any failure while finishing is ignored.
				try {
					finish();
				} catch (Throwable t) {
				}
			}
		}
	};
	/**
	 * Selects a tapped row for editing unless its fields[8] kind is 'v', 'N' or 'a'; those rows
	 * stay read-only.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			RecordSet set = bookings.get(position);
			if ((set.fields[8].charAt(0) != 'v') && (set.fields[8].charAt(0) != 'N')
			// further kriterias for not selecting
					&& (set.fields[8].charAt(0) != 'a')) {

				selectBooking(position);

				// Focusing the start field makes it the scale target through focusListener.
				fromField.requestFocus();
				view.invalidate();

				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Turns gestures on scaleView into changes of the field chosen by pendingFieldId. Drags change
	 * the value in proportion to their length; short taps step by one unit.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent motionevent) {
			boolean ready = false;
			int action = motionevent.getAction();
			int change = 0;
			// The size is measured lazily because the view has no width before layout; it is then
			// kept in the static fields.
			if (scaleWidth == 0) {
				scaleWidth = scaleView.getWidth();
				scaleHeight = scaleView.getHeight();
				scaleMidY = scaleHeight / 2;
			}
			float x = motionevent.getX();
			float y = motionevent.getY();

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				touchStartX = x;
				dragDeltaX = 0.0f;
				ready = true;
				break;
			}

			// dragFraction is measured from the last anchor; when a move yields a whole step, the
			// anchor moves to the current x, so each step is counted once and smaller moves
			// accumulate.
			case MotionEvent.ACTION_MOVE: {
				dragDeltaX = x - touchStartX;
				float dragFraction = dragDeltaX / scaleWidth;
				switch (pendingFieldId) {
				case R.id.bukobis:
				case R.id.bukovon:
					// dragFraction is the drag as a fraction of the scale width. In the lower half a
					// full-width drag is 60 minutes. In the upper half it is 1800 minutes, snapped
					// to 15. For example, a quarter-width drag is 15 minutes below and 450 minutes
					// above.
					if (y > scaleMidY) {
						change = (int) (dragFraction * 60f);
					} else {
						change = (int) (dragFraction * 1800f) / 15 * 15;
						minuteValue = (minuteValue / 15) * 15;
					}
					minuteValue += change;
					break;
				// A full-width drag moves by the whole entry list in the lower half and by twice
				// that in the upper half.
				case R.id.bukozeitart: {
					if (y > scaleMidY) {
						change = (int) (dragFraction * AC100.appState.entryCount);
					} else {
						change = (int) (dragFraction * (AC100.appState.entryCount * 2));
					}
					typeIndex += change;
					break;
				}
				// A full-width drag crosses all three time types.
				case R.id.bukoaufzeitart: {
					change = (int) (dragFraction * timeTypeCount);
					timeTypeIndex += change;
					break;
				}
				case R.id.bukoaufauftrag: {
					if (y > scaleMidY) {
						change = (int) (dragFraction * AC100.orderCount);
					} else {
						change = (int) (dragFraction * (AC100.orderCount * 2));
					}
					orderIndex += change;
					break;
				}
				// A full-width drag moves 28 days in the upper half and 7 in the lower.
				case R.id.bukodatum: {
					if (y < scaleMidY) {
						change = (int) (dragFraction * (1440.0f * 28));
					} else {
						change = (int) (dragFraction * (1440.0f * 7));
					}
					// Positive drags get 1339 added before truncation to whole days. Example:
					// dragFraction 0.1 in the upper half gives 4032, plus 1339 is 5371, which
					// becomes 3 days, 4320 minutes.
					if (!(dragFraction < 0))
						change += 1339;
					change = (change / 1440) * 1440;
					dateMinutes += change;
					// Dividing and multiplying by 1440 snaps the date to the start of a day.
					dateMinutes = dateMinutes / 1440;
					dateMinutes = dateMinutes * 1440;
					break;
				}
				}
				// A move too small for a whole step returns false and keeps the anchor, so the
				// next move measures from the same start.
				if (change != 0) {
					touchStartX = x;
					ready = true;
				}
				break;
			}
			// Every up event applies the current value, even after a long press with no step.
			case MotionEvent.ACTION_UP: {
				long pressDuration = motionevent.getEventTime() - motionevent.getDownTime();
				// a short tap steps by one unit, left half down, right half up
				if (pressDuration < 150) {
					if (x < (scaleWidth / 2))
						change = -1;
					else
						change = 1;
					switch (pendingFieldId) {
					case R.id.bukobis:
					case R.id.bukovon:
						if (y > scaleMidY) {
							minuteValue += change;
						} else {
							// In the upper half a tap steps by 15 minutes and snaps to a multiple
							// of 15. Example: 547 plus 15 is 562, snapped to 555.
							minuteValue += change * 15;
							minuteValue = (minuteValue / 15) * 15;
						}
						break;

					case R.id.bukozeitart:
						typeIndex += change;
						break;
					case R.id.bukoaufzeitart:
						timeTypeIndex += change;
						break;
					case R.id.bukoaufauftrag:
						orderIndex += change;
						break;
					// A tap moves the date by one day, 1440 minutes.
					case R.id.bukodatum:
						dateMinutes += change * 1440;
						break;
					}
				}
				ready = true;
				break;
			}

			}
			if (ready) {
				// minuteValue is clamped whatever field is pending, though only the start and end
				// fields use it.
				if (minuteValue < minMinute)
					minuteValue = minMinute;
				if (minuteValue > maxMinute)
					minuteValue = maxMinute;
				switch (pendingFieldId) {
				// Setting the end below the start pulls the start down with it.
				case R.id.bukobis:
					toMinute = minuteValue;
					if (fromMinute > toMinute) {
						fromMinute = toMinute;
						fromText = FormatUtil.formatDuration(fromMinute);
						fromField.setText(fromText);
						fromField.invalidate();
					}
					toText = FormatUtil.formatDuration(minuteValue);
					toField.setText(toText);
					toField.invalidate();
					break;
				// Setting the start above the end pushes the end up with it.
				case R.id.bukovon:
					fromMinute = minuteValue;
					if (toMinute < fromMinute) {
						toMinute = fromMinute;
						toText = FormatUtil.formatDuration(toMinute);
						toField.setText(toText);
						toField.invalidate();
					}
					fromText = FormatUtil.formatDuration(minuteValue);
					fromField.setText(fromText);
					fromField.invalidate();
					break;
				case R.id.bukozeitart: {

					// typeIndex is clamped to the entry list, and the chosen entry becomes the
					// comment stored for the row.
					if (typeIndex >= AC100.appState.entryCount) {
						typeIndex = AC100.appState.entryCount - 1;
					} else if (typeIndex < 0) {
						typeIndex = 0;
					}
					comment = AC100.appState.entries[typeIndex];
					timeTypeField.setText(comment);
					timeTypeField.invalidate();
					break;
				}
				// The small type field shows the code and its name, and typeCode is the value
				// saved into the key.
				case R.id.bukoaufzeitart: {

					if (timeTypeIndex >= timeTypeCount) {
						timeTypeIndex = timeTypeCount - 1;
					} else if (timeTypeIndex < 0) {
						timeTypeIndex = 0;
					}
					typeCode = BuchKorr.timeTypeCodes[timeTypeIndex];
					timeTypeSmallField.setText((new StringBuilder(typeCode))
							.append(" ").append(timeTypeNames[timeTypeIndex])
							.toString());
					timeTypeSmallField.invalidate();
					break;
				}
				case R.id.bukoaufauftrag: {

					// With no orders there is nothing to index, so only a message is shown.
					if (AC100.orderCount != 0) {
						if (orderIndex >= AC100.orderCount) {
							orderIndex = AC100.orderCount - 1;
						} else if (orderIndex < 0) {
							orderIndex = 0;
						}
						currentOrder = AC100.orders.get(orderIndex);
						orderNumber = currentOrder.fields[6];
						orderField.setText(currentOrder.fields[1].trim()
								+ " " + currentOrder.fields[4].trim());
						orderField.invalidate();
					} else {
						showMessage("Es sind keine Auftr\u00e4ge aktiv, bitte neu einlesen oder anlegen");
						break;
					}

					break;
				}
				// The date is clamped to minDate through maxDate and shown on every event.
				case R.id.bukodatum:
					if (dateMinutes > maxDate)
						dateMinutes = maxDate;
					if (dateMinutes < minDate)
						dateMinutes = minDate;
					displayDate = FormatUtil.minutesToDate(dateMinutes);
					dateField.setText(displayDate);
					dateField.invalidate();

					// The day is only switched on release, so a drag fetches the list once instead
					// of on every move.
					if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						currentDate = FormatUtil.minutesToYmd(dateMinutes);
						reloadBookings();

						selectBooking(-1);
					}
					break;
				}
			}
			return ready;
		}
	};

	/**
	 * Replaces bookings with the rows fetched for the session's personnel number and currentDate,
	 * binds a new adapter and sets matchIndex.
	 */
	public void reloadBookings() {
		bookings = new ArrayList<RecordSet>();
		int i = 0;

		// The request quotes each value in single quotes, separated by commas.
		String request = "'LBUCH','" + AC100.session.personnelNumber + "','"
				+ BuchKorr.currentDate + "'";

		BsmConnection.acquireLock();
		int responseStatus = query.fetchRecords(request, bookings);
		BsmConnection.releaseLock();

		// On failure only a message is shown; the list is still bound with whatever rows were
		// fetched.
		if (responseStatus != 0) {
			showMessage((new StringBuilder("Fehler beim abholen Buchungen:"))
					.append(query.errorMessage).toString());
		}
		adapter = new BookingListAdapter(context, R.layout.bukolistrow,
				bookings, 'm');
		bookingList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// matchIndex stays 0 when no row carries displayDate.
		matchIndex = 0;
		for (i = 0; i < bookings.size(); i++) {
			final RecordSet rs = bookings.get(i);
			if (displayDate.equals(rs.fields[1])) {
				matchIndex = i;
				break;
			}
		}

	}

	/**
	 * Loads row i into the edit buffer and sets minMinute and maxMinute from its neighbours. An
	 * index outside the list clears the selection to an empty new booking.
	 */
	public void selectBooking(int i) {
		if ((i >= bookings.size()) || (i < 0)) {
			selectedIndex = -1;
			toText = "0:00";
			fromText = "0:00";
			comment = " ";
			state = 'n';
			typeCode = "AN";
			orderNumber = " ";
			orderIndex = 0;
			currentOrder = null;
			// With no row selected, i becomes 0 so the bounds are computed as for the first
			// position.
			i = 0;
		} else {
			current = bookings.get(i);
			selectedIndex = i;
			displayDate = current.fields[1];
			fromText = current.fields[2];
			toText = current.fields[3];

			comment = current.fields[5];
			if (current.fields[7].length() >= 26) {
				typeCode = current.fields[7].substring(24, 26);
			} else
				typeCode = "AN";

			// New rows always start with type "AN"; stored rows take their type from fields[4].
			if (current.fields[8].charAt(0) == 'n') {
				state = 'n';
				typeCode = "AN";
			} else {
				typeCode = current.fields[4];
				state = 'u';
			}
			orderNumber = current.fields[6];
			// For type 115, an "AN" row with a two-character fields[9] shows fields[9] as its type
			// code.
			if ((AC100.appState.profileType == 115)
					&& (current.fields[4].equals("AN"))
					&& (current.fields[9].length() == 2)) {
				typeCode = current.fields[9];
			}
		}

		// minMinute is the previous row's end; maxMinute is the next row's start, or 2160 for the
		// last row.
		toMinute = 0;
		if (i != 0) {
			final RecordSet previousRow = bookings.get(i - 1);
			minMinute = FormatUtil.parseMinuteDigits(previousRow.fields[3]);

			// A previous row of kind 'v' ends on the day before, so 1440 is taken off its end.
			// Example: an end of 1500 gives a lower bound of 60.
			if (previousRow.fields[8].charAt(0) == 'v') {
				if (minMinute >= 1440) {
					minMinute -= 1440;
				} else
					minMinute = 0;
			}
		} else {
			minMinute = 0;
		}
		if (i >= (bookings.size() - 1)) {
			maxMinute = 2160;
		} else {
			maxMinute = FormatUtil.parseMinuteDigits(bookings.get(i + 1).fields[2]);
		}

		// The minute values are parsed from the texts, so the range checks below use what the
		// fields will show.
		toMinute = FormatUtil.parseMinuteDigits(toText);
		fromMinute = FormatUtil.parseMinuteDigits(fromText);
		// A start of 0 is read as unset and moved to the earliest allowed minute.
		if (fromMinute == 0) {
			fromMinute = minMinute;
			fromText = FormatUtil.formatDuration(minMinute);
		}
		// An end before the start is read as crossing midnight. Example: start 1320 and end 60
		// give an end of 1500.
		if (toMinute < fromMinute) {
			toMinute += 1440;
			toText = FormatUtil.formatDuration(toMinute);
		}
		// The end never exceeds the next row's start.
		if (toMinute > maxMinute) {
			toMinute = maxMinute;
			toText = FormatUtil.formatDuration(toMinute);
		}

		// Only the fields of the active profile type exist, so each case touches just those.
		switch (AC100.appState.profileType) {
		case 101:
		{
			commentField.setText(comment);
			break;
		}
		// typeIndex is found by matching the comment text against the entry list; a new row with
		// no match takes the first entry.
		case 102:
		{
			typeIndex = -1;
			for (int j = 0; j < AC100.appState.entryCount; j++) {
				if (comment.equals(AC100.appState.entries[j])) {
					typeIndex = j;
					break;
				}
			}

			if ((typeIndex == -1) && (state == 'n')) {
				typeIndex = 0;
				comment = AC100.appState.entries[typeIndex];
			}

			timeTypeField.setText(comment);
			break;
		}
		// These calls also set orderIndex and timeTypeIndex as starting points for the scale.
		case 115:
			orderField.setText(findOrderLabel(orderNumber));
			timeTypeSmallField
					.setText((new StringBuilder(typeCode)).append(" ").append(
							findTimeTypeName(typeCode)).toString());
			break;
		}
		dateField.setText(displayDate);
		fromField.setText(fromText);
		toField.setText(toText);
		// The minute values are parsed again from the final texts, so they match the fields.
		toMinute = FormatUtil.parseMinuteDigits(toText);
		fromMinute = FormatUtil.parseMinuteDigits(fromText);
	}

	void showMessage(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies the edited range, type and comment into record, and always returns 0. The key
	 * personnelNumber and date must already be set.
	 */
	public int fillRecord() {
		// ret is never changed, so the result is always 0.
		int ret = 0;

		record.fromTime = FormatUtil.formatHhMm(fromMinute);
		record.typeCode = typeCode;
		// Values are cast to short; the range from selectBooking reaches at most 2160.
		record.toMinute = (short) toMinute;
		record.fromMinute = (short) fromMinute;
		// The duration is the end minus the start.
		record.duration = record.toMinute - record.fromMinute;
		record.description = comment;
		// A value of -1 in statusA or modeA is replaced by defaults and marked -2.
		if (record.statusA == -1) {
			record.count = 0;
			record.statusA = -2;
			record.flagB = "S";
		}
		if (record.modeA == -1) {
			record.flags = 0;
			record.modeA = -2;
			record.flagA = "S";
		}
		// New rows get creation stamps and empty change stamps; existing rows only update the
		// change stamps.
		if (state == 'n') {
			record.createdAt = FormatUtil.currentMinutes();
			record.createdBy = "AC10";
			record.changedAt = 0;
			record.changedBy = "    ";
		} else {
			record.changedAt = FormatUtil.currentMinutes();
			record.changedBy = "AC10";
		}
		switch (AC100.appState.profileType) {
		case 101:
			record.serial = "0000000000";
			break;

		// The serial is the entry index padded to ten characters, or "0000000100" when the comment
		// matches no entry. Example: index 3 gives "0000000003" and index 12 gives "0000000012".
		case 102:
			record.serial = "0000000100";
			for (int i = 0; i < AC100.appState.entryCount; i++) {
				if (comment.equals(AC100.appState.entries[i])) {
					if (i < 10) {
						record.serial = "000000000" + i;
						break;
					}
					record.serial = "00000000" + i;
					break;
				}
			}

			break;

		// For type 115 the description is replaced by the order label, so the typed comment is not
		// stored.
		case 115:
			record.serial = orderNumber;
			record.description = findOrderLabel(record.serial);
			record.codeA = "  ";
			break;
		}
		return ret;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for reloadBookings, which builds adapters from it.
		context = this;
		setContentView(R.layout.buko);

		// The date, start and end fields exist for every profile type; focusing any of them makes
		// it the scale target.
		dateField = (EditText) findViewById(R.id.bukodatum);
		dateField.setOnClickListener(clickListener);
		dateField.setOnFocusChangeListener(focusListener);

		fromField = (EditText) findViewById(R.id.bukovon);
		fromField.setOnClickListener(clickListener);
		fromField.setOnFocusChangeListener(focusListener);

		toField = (EditText) findViewById(R.id.bukobis);
		toField.setOnClickListener(clickListener);
		toField.setOnFocusChangeListener(focusListener);

		// Only the views for the current appState.profileType are looked up. The fields of the other
		// types stay null, so each type-specific branch must use only its own fields.
		switch (AC100.appState.profileType) {
		case 101: {
			sectionView = findViewById(R.id.bukozeitartView);
			sectionView.setVisibility(View.GONE);

			sectionView = findViewById(R.id.bukokomView);
			sectionView.setVisibility(View.VISIBLE);

			sectionView = findViewById(R.id.bukosmallView);
			sectionView.setVisibility(View.GONE);

			commentField = (EditText) findViewById(R.id.bukokom);
			commentField.setOnKeyListener(enterKeyListener);
			break;
		}
		case 102: {
			sectionView = findViewById(R.id.bukozeitartView);
			sectionView.setVisibility(View.VISIBLE);

			sectionView = findViewById(R.id.bukokomView);
			sectionView.setVisibility(View.GONE);

			sectionView = findViewById(R.id.bukosmallView);
			sectionView.setVisibility(View.GONE);

			timeTypeField = (EditText) findViewById(R.id.bukozeitart);
			timeTypeField.setOnClickListener(clickListener);
			timeTypeField.setOnFocusChangeListener(focusListener);
			break;
		}
		case 115: {
			sectionView = findViewById(R.id.bukozeitartView);
			sectionView.setVisibility(View.GONE);

			sectionView = findViewById(R.id.bukokomView);
			sectionView.setVisibility(View.GONE);

			sectionView = findViewById(R.id.bukosmallView);
			sectionView.setVisibility(View.VISIBLE);

			timeTypeSmallField = (EditText) findViewById(R.id.bukoaufzeitart);
			timeTypeSmallField.setOnClickListener(clickListener);
			timeTypeSmallField.setOnFocusChangeListener(focusListener);

			orderField = (EditText) findViewById(R.id.bukoaufauftrag);
			orderField.setOnClickListener(clickListener);
			orderField.setOnFocusChangeListener(focusListener);
			break;
		}

		}

		// The scale is the only editor for its fields, and touch-mode focus lets it take focus
		// from the text fields.
		scaleView = (TextView) findViewById(R.id.bukoscaleView);
		scaleView.setText("-              +");
		scaleView.setOnTouchListener(touchListener);
		scaleView.setFocusableInTouchMode(true);

		// All five buttons share buttonListener, which tells them apart by view id.
		actionButton = findViewById(R.id.bukoneuvor);
		actionButton.setOnClickListener(buttonListener);

		actionButton = findViewById(R.id.bukoneunach);
		actionButton.setOnClickListener(buttonListener);

		actionButton = findViewById(R.id.bukook);
		actionButton.setOnClickListener(buttonListener);

		actionButton = findViewById(R.id.bukoentf);
		actionButton.setOnClickListener(buttonListener);

		actionButton = findViewById(R.id.bukoabbruch);
		actionButton.setOnClickListener(buttonListener);

		bookingList = (ListView) findViewById(R.id.bukoList);
		bookingList.setOnItemClickListener(itemClickListener);

		// Dates can range from the fixed first day up to the current time.
		maxDate = FormatUtil.currentMinutes();
		minDate = FormatUtil.parseDottedDate("01.01.2011");
		// currentDate is parsed here, so it must hold a valid date before the activity starts.
		dateMinutes = FormatUtil.parseYmd(BuchKorr.currentDate);
		displayDate = FormatUtil.minutesToDate(dateMinutes);

		query = new DmslRequest();
		record = new ScheduleRecord();

		// The list must be loaded before selectBooking, which reads bookings.
		reloadBookings();

		selectBooking(-1);
		// Focusing the date field first makes the date the scale's initial target.
		dateField.requestFocus();

	}
}
