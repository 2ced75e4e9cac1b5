/*
 * Builds each row from the itens_menu layout using ArrayAdapter's text handling, then puts the
 * drawable at the same position into the row's icon view.
 */
package com.ralmevik.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

// Menu de canais com o logo de cada canal
public class CustomListAdapter extends ArrayAdapter<String> {
    private final Drawable[] imgid;

    public CustomListAdapter(Context context, String[] itens, Drawable[] imgid) {
        super(context, R.layout.itens_menu, R.id.Itemname, itens);
        this.imgid = imgid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // The position indexes both arrays, so imgid needs at least as many entries as itens or
        // this line throws.
        icon.setImageDrawable(imgid[position]);
        return view;
    }
}
