/*
 * Supplies one tweet row per ElementStatus, building it through Common.createTweet only when the
 * item has no cached view or is flagged changed, and storing the result on the item for reuse. The
 * favourite state passed to createTweet comes from the Globals map matching the item's location.
 * The selection background is set on every call because cached views are returned as they are.
 */
package com.syvito.bestia;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

class StatusListAdapter extends ArrayAdapter<ElementStatus>{

	private Globals globals;
	private Context context;
	public StatusListAdapter(Context context, ArrayList<ElementStatus> twitter){
		super(context, 0, twitter);
		// The cast requires the application context to be a Globals instance.
		globals = (Globals) context.getApplicationContext();
		this.context = context;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ElementStatus item = getItem(position);
		// Records the item being rendered each time a row is requested.
		globals.list_item = item;
		
		View view;
		// Reuse the cached tweet view unless the item has changed
		if(item.view == null || item.changed){
			// Clearing the flag before rebuilding means later calls reuse this view until the item
			// is marked changed again.
			item.changed = false;
			boolean isFavorited;
	        // Locations 3 to 6 each read their own map; any other location uses the main map,
	        // taken as false when absent, combined with the by-other map only for location 2.
	        // Example: main entry missing and by-other true gives true at location 2 but false at
	        // location 1.
	        isFavorited = item.location == 4
	        		? globals.status_all_cnv_isFavorited.get(item.status.getId())
	        		: item.location == 3
	        		? globals.status_all_search_isFavorited.get(item.status.getId())
	        		: item.location == 5
	        		? globals.status_all_user_isFavorited.get(item.status.getId())
	        		: item.location == 6
	        		? globals.status_all_favorites_isFavorited.get(item.status.getId())
	        		: (globals.status_all_isFavorited.get(item.status.getId()) != null &&
	        		globals.status_all_isFavorited.get(item.status.getId())) ||
					(item.location == 2 &&
	        		globals.status_all_isFavoritedByOther.get(item.status.getId()) !=null &&
	        		globals.status_all_isFavoritedByOther.get(item.status.getId()));
        
			
			
			LinearLayout tweet = new Common().createTweet(context, item.status, isFavorited, item.location, item);
			view = tweet;
			item.view = tweet;
			
		}
		else{
			view = item.view;
		}
		if(item.is_selected){
			view.setBackgroundColor(context.getResources().getColor(R.color.status_background_selected));
		}
		else{
			// A transparent color clears the selection highlight.
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		return view;
	}
}
