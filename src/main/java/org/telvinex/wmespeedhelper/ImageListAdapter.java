/*
 * Supplies one ImageView per sign resource id, all taken once from speedSignal at construction;
 * the list asks getCount for the number of rows and getView for each row, whose image is the id at
 * that position.
 */
package org.telvinex.wmespeedhelper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One row a sign, in speedSignal's order, so that row N is speedSignal position N.
 */
public class ImageListAdapter extends BaseAdapter {
    private Context context;
    private Integer[] imgId;

    public ImageListAdapter(Context context) {
        this.context = context;
        imgId = new speedSignal(context).getId();
    }

    @Override
    public int getCount() {
        return imgId.length;
    }

    @Override
    public Object getItem(int position) {
        return imgId[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row only when it is already an ImageView, so each call only has to
        // swap the image.
        ImageView row = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(context);
        row.setImageResource(imgId[position]);
        return row;
    }
}
