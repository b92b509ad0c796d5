/*
 * Builds one row view per booking RecordSet. The row colour and icon come from the first character
 * of field 8 and from the selection kept in BuchKorr.selectedIndex. Two text lines are composed
 * from the record's fields.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.weltaria.ColorPalette;

import java.util.ArrayList;

public class BookingListAdapter extends ArrayAdapter {
	private Context context;
	ArrayList<RecordSet> rows; 
	
	public BookingListAdapter(Context context, int resource, ArrayList<RecordSet> values, char propFlags ) { 
		super(context, resource,resource, values);
	    this.context = context;
	    rows = values;
	}
	
	public int getCount() { 
		return rows.size(); 
	} 
	public Object getItem(int position) { 
		return rows.get(position); 
	} 
	
	public long getItemId(int position) { 
		return position; 
	} 
	
	public View getView(int position, View convertView, ViewGroup parent) { 
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View rowView = inflater.inflate(R.layout.bukolistrow, parent, false);
		View layout = rowView.findViewById(R.id.bukolistrow);
		RecordSet tb = rows.get(position);
		int rowColor;
		// Field 8 must not be empty, or charAt throws; its first character drives both the colour
		// and the icon below.
		char rowType = tb.fields[8].charAt(0);
		// Order matters here: 'v' and 'N' rows keep their colour even when selected, and the
		// selection colour wins over both 'w' and the default colour.
		if (rowType =='v' || rowType =='N') {
			rowColor = ColorPalette.paletteColors[13];
		} else if (BuchKorr.selectedIndex == position) {
			rowColor = ColorPalette.paletteColors[11];
		} else if (rowType =='w') {
			rowColor = ColorPalette.paletteColors[14];
		} else {
			rowColor = ColorPalette.secondaryColor;
		}
		layout.setBackgroundColor(rowColor);
		
		
		TextView tv = (TextView) rowView.findViewById(R.id.bukodatum);
		tv.setBackgroundColor(rowColor);
		StringBuilder sb = new StringBuilder();
		String typeCode = tb.fields[4];
		// In profile 's', a type code "AN" is replaced by field 9 when field 9 holds exactly two
		// characters.
		if (AC100.appState.profileType == 's' && typeCode.equals("AN") && tb.fields[9].length() == 2) {
			typeCode = tb.fields[9];
		}      
		// For fields 1 "01.02.", 2 "08:00", 3 "12:00" and type "AN", the line reads "01.02.  08:00
		// - 12:00 AN".
		sb.append(tb.fields[1]).append("  ").append(tb.fields[2]).append(" - ").append(tb.fields[3]).append(" ").append(typeCode);
		tv.setText(sb);

		tv = (TextView) rowView.findViewById(R.id.bukozeitart) ;
		tv.setBackgroundColor(rowColor);
		sb = new StringBuilder();
		sb.append(tb.fields[0]).append(", ").append(tb.fields[5]);
		tv.setText(sb);
	    
		int iconId;
		ImageView imgV = (ImageView) rowView.findViewById(R.id.bukolisticon);
		imgV.setBackgroundColor(rowColor);
		// 'N', 'a' and 'v' all show the verbot icon, 'f' and 'n' show the achtung icon, and every
		// other type shows the ok icon.
		if (rowType =='N' || rowType =='a'){
			iconId = R.drawable.verbot;    
		} else if (rowType =='f' || rowType =='n'){
			iconId = R.drawable.achtung;
		} else if (rowType =='v'){
			iconId = R.drawable.verbot;
		} else {
			iconId = R.drawable.ok;
		}    
		imgV.setImageResource(iconId);
		layout.invalidate();
		return rowView;		
	}
}
