/*
 * Adapts a list of ElementUser items by building each row view once with Common.createUser and
 * keeping it on the item.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

class UserListAdapter extends ArrayAdapter<ElementUser> {

	private Activity activity;

	public UserListAdapter(Activity activity, ArrayList<ElementUser> items) {
		super(activity, 0, items);	
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ElementUser item = getItem(position);
		LinearLayout view;
		// convertView is ignored because each item keeps its own view, so a row is built only the
		// first time its position is shown.
		if(item.view == null){
			view = new Common().createUser(activity, item.user);
			item.view = view;
		}else{
			view = item.view; 
		}
		return view;
	}
}
