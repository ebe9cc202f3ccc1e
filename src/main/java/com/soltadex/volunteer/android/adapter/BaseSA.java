/*
 * Binds a list of string-keyed maps to row views through SimpleAdapter's own field mapping, then
 * tints each row from an optional "color" entry in that row's map. The constructor keeps the same
 * list that SimpleAdapter binds from, so getView reads the colour of the row being bound.
 */
package com.soltadex.volunteer.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseSA extends SimpleAdapter {
    List<? extends Map<String, ?>> datas = new ArrayList<Map<String, ?>>();
    private View delView;
    private float x;
    private float ux;
    private View compensation_button;

    public BaseSA(Context context, List<? extends Map<String, ?>> data,
                  int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.datas = data;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // A recycled row drops the colour of the item it showed before.
        view.setBackgroundColor(0);
        // The entry must hold a non-null Integer: another type fails the cast, and null fails when
        // unboxed for the comparison. A value of 0 leaves the row untinted.
        if(datas.get(position).containsKey("color")){
            Integer backgroundColor = (Integer) datas.get(position).get(
                    "color");
            if (backgroundColor != 0){
                view.setBackgroundColor(backgroundColor);
            }
        }
        return view;
    }
}
