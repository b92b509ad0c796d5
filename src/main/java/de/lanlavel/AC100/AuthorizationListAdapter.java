/*
 * Turns each RecordSet in the given list into a row view. The whole row is tinted by the first
 * character of field 0, field 1 is shown as the name, and fields 2 to 4 form the request text.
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

public class AuthorizationListAdapter extends ArrayAdapter {
	private Context context;		
	/**
	 * This is the same list that is handed to the superclass, and getCount and getItem read it
	 * directly, so they always see its current size and contents.
	 */
	ArrayList<RecordSet> rows; 
	LayoutInflater inflater;
	public AuthorizationListAdapter(Context context, int resource, ArrayList<RecordSet> values, char propFlags ) { 
		super(context, resource,resource, values);
	    this.context = context;
	    inflater =  (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    rows = values;
	}
	@Override
	public int getCount() { 
		return rows.size(); 
	} 
	public Object getItem(int position) { 
		return rows.get(position); 
	} 
	
	@Override
	public long getItemId(int position) { 
		return position; 
	} 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View rowView = inflater.inflate(R.layout.genehmigunglistrow, parent, false);
		View layout = rowView.findViewById(R.id.genehmigunglistrow);
		RecordSet tb = rows.get(position);
		int colour;
		// A 'v' selects one palette colour and any other character selects the other; field 0 must
		// not be empty, or charAt throws.
		if (tb.fields[0].charAt(0) =='v') {
			colour = ColorPalette.paletteColors[29];
		} else {
			colour = ColorPalette.paletteColors[32];
		}
		layout.setBackgroundColor(colour);		
		TextView tv = (TextView) rowView.findViewById(R.id.genListName) ;
		tv.setBackgroundColor(colour);
		tv.setText(tb.fields[1]);
		tv = (TextView) rowView.findViewById(R.id.genListAntrag);
		tv.setBackgroundColor(colour);
		tv.setText(tb.fields[4]);
		StringBuilder sb = new StringBuilder();
		// This text replaces the field 4 text set above: for fields 2 "Montag", 3 "08:00" and 4
		// "12:00" it reads "Mo 08:00 - 12:00", and field 2 needs at least two characters for
		// substring.
		sb.append(tb.fields[2].substring(0,2)).append(" ").append(tb.fields[3]).append(" - ").append(tb.fields[4]);
		tv.setText(sb);
		ImageView imgV  = (ImageView) rowView.findViewById(R.id.genListIcon);
		imgV.setBackgroundColor(colour); 
		layout.invalidate();
		return rowView;		
	}
}
