/*
 * Turns stored selections, given as index strings, into display items from two parallel resource
 * arrays of texts and icon ids. getList builds only the chosen items; getSelectionList builds
 * every item and flags the chosen ones. Each string must parse as an index inside the arrays, or
 * parsing or indexing throws.
 */
package com.fw.luvline.utils;

import android.content.Context;
import android.content.res.TypedArray;

import com.fw.luvline.R;
import com.fw.luvline.activity.SelectGoodAtActivity;
import com.fw.luvline.commonUtils.AppLog;

import java.util.ArrayList;

public class PersonGoodAtHelper {
    public static class PersonGoodAtModel{
        public String txt;
        public  int icon;
        public PersonGoodAtModel(String t , int _icon){
            txt = t;
            icon = _icon;
        }
    }

    /**
     * Keeps the order of item, and duplicate indices give duplicate models; a null list gives an
     * empty result.
     */
    public static ArrayList<PersonGoodAtModel> getList(Context ctx,ArrayList<String> item){
        ArrayList<PersonGoodAtModel> data = new ArrayList<>();
        if(item!=null){
            String[] title = ctx.getResources().getStringArray(R.array.person_good_at_txt);
            TypedArray icons = ctx.getResources().obtainTypedArray(R.array.person_good_at_txt_icons);
            for(int i=0;i<item.size();i++){
                // The same index reads both arrays, so they must share order; getResourceId yields
                // 0 where the icon entry is not a resource.
                data.add(new PersonGoodAtModel(title[Integer.parseInt(item.get(i))], icons.getResourceId(Integer.parseInt(item.get(i)),0)));
            }
            // Returns the TypedArray to the resource system; it must not be read after this.
            icons.recycle();
        }

        return data;
    }

    /**
     * Every entry starts unselected; item indices then flip flags, so ["0","2"] marks the first
     * and third entries, and a repeated index just sets the same flag again.
     */
    @SuppressWarnings("ResourceType")
    public static ArrayList<SelectGoodAtActivity.SelectionListObject> getSelectionList(Context ctx, ArrayList<String> item){
        ArrayList<SelectGoodAtActivity.SelectionListObject> data = new ArrayList<>();
        String[] title = ctx.getResources().getStringArray(R.array.person_good_at_txt);

        TypedArray icons = ctx.getResources().obtainTypedArray(R.array.person_good_at_txt_icons);
        AppLog.e("getSelectionList "+title.length);
        for(int i=0;i<title.length;i++){
            data.add(new SelectGoodAtActivity.SelectionListObject(title[i], icons.getResourceId(i,0), false));
        }
        icons.recycle();

        if(item!=null){
            for(int i=0;i<item.size();i++){
                data.get(Integer.parseInt(item.get(i))).isSelected = true;
            }
        }

        return data;
    }
}
