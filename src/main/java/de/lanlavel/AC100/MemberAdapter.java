/*
 * Builds staff list rows from RecordSet fields in two modes. With iconCodes null, a row shows
 * fields[3] plus a date and name line, and the row at Settings.selectedStaffIndex is highlighted.
 * With iconCodes given, a row shows an activity code with its time, and the icon for each position
 * comes from that array. In both modes the background colour follows the activity code and
 * fields[6].
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.codec.FormatUtil;
import app.weltaria.ColorPalette;

/*
* Listenadapter, abgeleitet von ArrayAdapter
*/

public class MemberAdapter extends ArrayAdapter {
	private LayoutInflater lInflater;
	private ArrayList<RecordSet> objects;
	private Context context;
	private byte[] iconTypes;
	
	/**
	 * iconCodes may be null or shorter than the list; positions past its end fall back to icons
	 * derived from the record fields.
	 */
	public MemberAdapter(Context context, int textViewResourceId, ArrayList<RecordSet> objects, byte[] iconCodes) 
	{
		super(context, textViewResourceId,textViewResourceId, objects);
		this.context = context;
		lInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.objects = objects;
		iconTypes=iconCodes;
	}

	public int getCount() {
		return objects.size();
		}
	
	public Object getItem(int position) {
		return objects.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

// erzeugt die Ansicht einer Zeile, holt dazu die passende Zeile
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View tview=lInflater.inflate(R.layout.malistrow, parent,false);
		View tv=tview.findViewById(R.id.malistrow);
		RecordSet item = objects.get(position);
		String state;
		String actType;
		// The activity code is fields[5], except when fields[5] is "AN" and fields[8] is not two
		// spaces. Example: fields[5]="AN" and fields[8]="RZ" give "RZ" and the RZ colour.
		if (item.fields[5].equals("AN") && !item.fields[8].equals("  ")) {
			actType=item.fields[8];
		}
		else
			actType=item.fields[5];
		String mydate=item.fields[6];
		int bcolor;
		// The order of the tests decides the colour. Selection counts only when iconTypes is null.
		// After that come AN, RZ and RA, then a fields[6] equal to FormatUtil.todayYmd(), and
		// otherwise the secondary colour.
		if (Settings.selectedStaffIndex==position && iconTypes==null)
			bcolor=ColorPalette.paletteColors[11];
		else if (actType.equals("AN"))
			bcolor=ColorPalette.paletteColors[27];
		else if (actType.equals("RZ"))
			bcolor=ColorPalette.paletteColors[28];
		else if (actType.equals("RA"))
			bcolor=ColorPalette.paletteColors[35];
		else if (mydate.equals(FormatUtil.todayYmd()))
			bcolor=ColorPalette.paletteColors[32];
		else
			bcolor=ColorPalette.secondaryColor;
		// bcolor in Listview richten
		tv.setBackgroundColor( bcolor);
		TextView z=(TextView) tview.findViewById(R.id.malistz1);
		z.setBackgroundColor( bcolor );
		z.setText(item.fields[3]);
		z=(TextView) tview.findViewById(R.id.malistz2);
		z.setBackgroundColor( bcolor );
		if (iconTypes==null) {
			// A first character above '0' in fields[4] puts its dotted date first. A leading '0'
			// or space gives only fields[0] and fields[2]. An empty fields[4] throws.
			if (item.fields[4].charAt(0) > '0')
				state = FormatUtil.formatDottedDate(item.fields[4]) + " " + item.fields[0] + " " + item.fields[2];
			else
				state = item.fields[0] + " " + item.fields[2];
		}
		else {
			// "AB" shows the date in fields[6] with the time in fields[7]; every other code shows
			// the time and fields[9].
			if (actType.equals("AB")) {
				state = actType +" "+ FormatUtil.formatDottedDate(item.fields[6]) +" "+ FormatUtil.formatTime(item.fields[7]);
			}
			else
				state=actType+ " "+ FormatUtil.formatTime(item.fields[7])+" "+item.fields[9];
		}
		z.setText(state);
		ImageView iv=(ImageView) tview.findViewById(R.id.malisticon);
		iv.setBackgroundColor(bcolor);
		iv.setMinimumWidth(64);
		iv.setMinimumHeight(64);
		int icon;
		// Icon codes: 1 is check on, 2 verbot, 3 crying, 4 happy, any other value check off.
		// Without an array entry, a date in fields[4] gives 2, a fields[2] starting with 'B' gives
		// 3, and anything else gives 4.
		if (iconTypes!=null && iconTypes.length>position)
			icon=iconTypes[position] ;
		else if (item.fields[4].charAt(0) > '0') 
			icon = 2;
		else if (item.fields[2].charAt(0)=='B') icon = 3;
		else
			icon = 4;
		iv.setImageResource( 
				(icon==1)?R.drawable.btn_check_on: (icon==2)?R.drawable.verbot: 
				(icon==3)?R.drawable.emo_im_crying:(icon==4)?R.drawable.emo_im_happy:R.drawable.btn_check_off);
// Returns the malistrow view that received the background colour, not the inflated root tview.
return tv;
}
} // class MemberAdapter
