/*
 * Builds one list row per RecordSet for a mail recipient list. Each row shows fields[0] as the
 * name, a second line chosen by mode, and an icon chosen by the first character of fields[2]. The
 * row at MailSend.selectedIndex gets a highlight colour. Count and items are read straight from
 * the list passed in.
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

import app.weltaria.ColorPalette;

public class MailRecipientAdapter extends ArrayAdapter {
	private Context context;
	ArrayList<RecordSet> items;
	char mode;
	/**
	 * The same id is passed to ArrayAdapter as layout and text view id, but getView inflates
	 * mailempflistrow itself. Mode 'e' shows fields[1] as the second line; any other mode shows
	 * fields[4], a space and fields[3].
	 */
	public MailRecipientAdapter(Context context, int textViewResourceId, ArrayList<RecordSet> objects,char mode) {
		super(context, textViewResourceId,textViewResourceId, objects);
		this.context = context;
		this.items= objects;
		this.mode=mode;
	}
	public int getCount() {
		return items.size();
		}
	
	public Object getItem(int position) {
		return items.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

// erzeugt die Ansicht einer Zeile, holt dazu die passende Zeile
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater li=LayoutInflater.from(context);
		// convertView is ignored, so a new row is inflated on every call.
		View tview=li.inflate(R.layout.mailempflistrow, parent,false);
		View layout=tview.findViewById(R.id.empflistrow);
		RecordSet item = items.get(position);
		// An empty fields[2] makes charAt(0) throw. 'f' selects the freund icon; any other
		// character selects user.
		char grp=item.fields[2].charAt(0);
		int bcolor=(MailSend.selectedIndex==position)?ColorPalette.paletteColors[11]:ColorPalette.secondaryColor;
		layout.setBackgroundColor( bcolor);
		TextView z=(TextView) tview.findViewById(R.id.mailempfname);
		z.setBackgroundColor( bcolor );
		z.setText(item.fields[0]);
		z=(TextView) tview.findViewById(R.id.mailempfpersnr);
		z.setBackgroundColor( bcolor );
		z.setText((mode=='e')?item.fields[1]:(item.fields[4]+" "+item.fields[3]));
		ImageView iv=(ImageView) tview.findViewById(R.id.mailempficon);
		iv.setBackgroundColor(bcolor);
		iv.setImageResource((grp=='f')?R.drawable.freund:R.drawable.user);
		layout.invalidate();
return tview;
}
} // class MailRecipientAdapter
