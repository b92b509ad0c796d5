/*
 * Shows one list row per profile from two parallel arrays: names, and the ProfileData loaded for
 * each. Every getView inflates a fresh proflistrow and ignores convertView. The row whose name
 * equals AC100.savedProfile gets palette colour 11. The icon and second line depend on
 * profileType.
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

public class ProfileListAdapter extends ArrayAdapter {
	
	private Context context;
	String[] 		names;
	ProfileData[]		profiles;
	
	public ProfileListAdapter(Context context, int resourceId, String[] f, ProfileData[] p) {
		
		super(context, resourceId, resourceId, f);
		this.context 	= context;

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		names=f;
		profiles = p;
	}

	@Override
	public int getCount() {
		
		// The count comes from names, so profiles must be at least as long.
		return names.length;
	}

	@Override
	public Object getItem(int index) {
		// Returns the ProfileData at that index, not the name passed to super.
		return profiles[index];
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int bgColor;
		
		View row = LayoutInflater.from(context).inflate(R.layout.proflistrow, parent, false);
		View rowView = row.findViewById(R.id.profrow);
		if(AC100.savedProfile.equals(names[position]))
			bgColor = ColorPalette.paletteColors[11];
		else
			bgColor = ColorPalette.secondaryColor;
		rowView.setBackgroundColor(bgColor);
		
		
		TextView name = (TextView) row.findViewById(R.id.profname);
		name.setBackgroundColor(bgColor);
		name.setText(names[position]);
		
		TextView bez = (TextView) row.findViewById(R.id.profbez);
		bez.setBackgroundColor(bgColor);
		ImageView iv = (ImageView) row.findViewById(R.id.proficon);

		// The suffix is " Mac" only for cardType 'm'. For example, an 'e' profile with port 40000
		// and card 'm' shows "host:40000 Mac".
		String s = profiles[position].cardType == 'm' ? " Mac" : " Sim" ;
		
		// Any other profileType leaves the icon and second line as the layout provides them.
		switch(profiles[position].profileType) {
		case 'e':
			iv.setImageResource(R.drawable.zmsenterprise);
			bez.setText(profiles[position].serverAddress + ":" + profiles[position].port + s);
			break;
		case 'f':
			iv.setImageResource(R.drawable.zmsfree);
			bez.setText(profiles[position].userName + s);
			break;
		case 's':
			iv.setImageResource(R.drawable.zmsbusiness);
			bez.setText(profiles[position].userName + s);
			break;
		}
		
		rowView.invalidate();
		
		return (row);	
	}

}
