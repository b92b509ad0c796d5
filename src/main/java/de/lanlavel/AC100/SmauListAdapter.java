/*
 * Builds one list row per RecordSet in the given list, showing fields[1], [3] and [4] in three
 * text views, with a background colour and icon taken from fields[5]. Rows are inflated fresh on
 * every getView call and ignore convertView. A change to Settings.selectedOrderIndex therefore
 * shows on the next redraw of the rows.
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

/**
 * Each RecordSet must provide fields[1], [3], [4] and a non-empty fields[5].
 */
public class SmauListAdapter extends ArrayAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<RecordSet> items;
	
	public SmauListAdapter(Context context, int resourceId, ArrayList<RecordSet> items) {
		
		super(context, resourceId, resourceId, items);
		this.context 	= context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// This is the same list given to super, so later changes to it show in getCount and
		// getItem.
		this.items = items;
	}

	@Override
	public int getCount() {
		
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns the RecordSet itself; the row position serves as its id.
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int bgColor;
		
		View row = inflater.inflate(R.layout.setsmaulistrow, parent, false);
		View rowView = row.findViewById(R.id.setsmaulistrow);
		RecordSet row_recset = items.get(position);		
		// The first char of fields[5] drives both colour and icon. 'B' takes palette 13 even over
		// the selection, and 'S' shows the verbot icon while anything else shows ok.
		char c = row_recset.fields[5].charAt(0);
		if(c=='B')
			bgColor = ColorPalette.paletteColors[13];
		else if(Settings.selectedOrderIndex==position)
			bgColor = ColorPalette.paletteColors[11];
		else
			bgColor = ColorPalette.secondaryColor;
		rowView.setBackgroundColor(bgColor);		
		
		TextView kundennummer_tv = (TextView) row.findViewById(R.id.smaulistKunde);
		kundennummer_tv.setBackgroundColor(bgColor);
		kundennummer_tv.setText(row_recset.fields[1]);
		
		TextView auftragsnummer_tv = (TextView) row.findViewById(R.id.smaulistAuftrag);
		auftragsnummer_tv.setBackgroundColor(bgColor);
		auftragsnummer_tv.setText(row_recset.fields[3]);

		
		TextView arbeit_tv = (TextView) row.findViewById(R.id.smaulistArbeit);
		arbeit_tv.setBackgroundColor(bgColor);
		arbeit_tv.setText(row_recset.fields[4]);

		ImageView iv = (ImageView) row.findViewById(R.id.smaulisticon);
		iv.setBackgroundColor(bgColor);
		// The icon view also gets the background colour, so the whole row stays one colour.
		iv.setImageResource(c=='S'? R.drawable.verbot : R.drawable.ok);
		
		
		// Returns the view found by the id setsmaulistrow, not the inflated root row.
		return (rowView);	
	}

}
