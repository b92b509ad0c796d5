/*
 * Turns each RecordSet in the list given to the constructor into one row of the antraglistrow
 * layout. getView takes single characters from fields 3, 2 and 6 and lets handleStatus derive one
 * background color and an icon from them. It then writes fields 0 to 3, joined by spaces, and
 * field 4 into the two text views, while getCount and getItem read the same list.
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

/**
 * Builds one list row per RecordSet. A fresh view is inflated on every call, so convertView is
 * never reused.
 */
public class AntragListAdapter extends ArrayAdapter
{
    private Context context;
    ArrayList<RecordSet > entries;

    /**
     * Colorize the entries according to their type and set the matching icon
     */
    private void handleStatus(char type, char marker, char level, View row, View listRowView)
    {
        // Type takes precedence: 'a', 'n' and 'g' each get a fixed palette color. For any other
        // type, a marker above space gives palette 4, else a level of '6' or higher gives palette
        // 2, else palette 5; for example type 'A', marker ' ', level '7' yields palette 2.
        int color;
        if (type == 'a')
            color = ColorPalette.paletteColors[32];
        else if (type == 'n')
            color = ColorPalette.paletteColors[34];
        else if (type == 'g')
            color = ColorPalette.paletteColors[28];
        else
        if (marker > ' ')
        {
            color = ColorPalette.paletteColors[4];
        }
        else if (level >= '6')
            color = ColorPalette.paletteColors[2];
        else
            color = ColorPalette.paletteColors[5];
        listRowView.setBackgroundColor(color);
        // Only 'A' shows the checked icon, the three colored types share the info icon, and every
        // other type shows the unchecked one.
        if (type == 'A')
            ((ImageView)row.findViewById(R.id.antragListIcon)).setImageResource(R.drawable.btn_check_on);
        else if (type == 'a' || type == 'n' || type == 'g')
            ((ImageView)row.findViewById(R.id.antragListIcon)).setImageResource(R.drawable.info1);
        else
            ((ImageView)row.findViewById(R.id.antragListIcon)).setImageResource(R.drawable.btn_check_off);
        ((TextView)row.findViewById(R.id.antragListDatum)).setBackgroundColor(color);
        ((ImageView)row.findViewById(R.id.antragListIcon)).setBackgroundColor(color);
        ((TextView)row.findViewById(R.id.antragListZeitart)).setBackgroundColor(color);
    }

    public AntragListAdapter(Context context, int layout, ArrayList<RecordSet> l, char type)
    {
        super(context, layout, layout, l);
        this.context = context;
        entries = l;
    }

    @Override
    public int getCount()
    {
        return entries.size();
    }

    @Override
    public Object getItem(int position)
    {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so an item's id changes whenever entries before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(
        int index,
        View convertView,
        ViewGroup parent
    )
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;

        view = inflater.inflate(R.layout.antraglistrow, parent, false);
        View listRowView = view.findViewById(R.id.antraglistrow);
        RecordSet item = entries.get(index);
        // Fields 2, 3 and 6 must each hold at least one character, because charAt(0) is read
        // without a length check.
        char type = item.fields[3].charAt(0);    // Art des Antrags
        char level = item.fields[6].charAt(0);
        char marker = item.fields[2].charAt(0);

        handleStatus(type, marker, level, view, listRowView);
        ((TextView)view.findViewById(R.id.antragListDatum)).setText(item.fields[0] + " " + item.fields[1] + " " +
                                                                    item.fields[2] + " " + item.fields[3]);

        ((TextView)view.findViewById(R.id.antragListZeitart)).setText(item.fields[4]);

        listRowView.invalidate();

        return view;
    }
}
