/*
 * Shows a dialog that lists the "locations" array of a JSON object, highlights the entry whose
 * "uuid" equals "selectedLoc", and broadcasts the entry the user taps. The constructor sizes the
 * list from the screen, builds the views, rebuilds the "locations" array in place, attaches an
 * adapter over it and scrolls to the selected row, so the views must exist before the adapter is
 * set. The adapter reads the outer jsonObject for the highlight colour and works out the selected
 * index again for every row it draws.
 */
package com.lorvenix.plugins;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsPopUpDialog extends Dialog   {
	
    /**
     * Fixed view id given to the root layout.
     */
    private static final int DIALOG_ID = 12000;

	private ListView listView;
	
	/**
	 * Shared by every getView call, and each call reassigns it before use, so it only holds the
	 * holder of the row being drawn.
	 */
	private ConditionHolder conditionHolder;

	private JSONObject jsonObject;

	private final DisplayMetrics displaymetrics;
	
	private final int screenWidth;
	private final int screenHeight;
	
	private RelativeLayout mainRelativeLayout;
	
	
	public LocationsPopUpDialog(Context context, JSONObject jsonObject) throws JSONException {
		super(context);
	
		this.jsonObject = jsonObject;
		
		displaymetrics = context.getResources().getDisplayMetrics();
		
		// Screen size in dp less a 40 dp margin; e.g. 1080 px wide at density 3 gives 360 - 40 =
		// 320 dp, which getDP turns back into 960 px for the list.
		this.screenWidth = Math.round(displaymetrics.widthPixels/displaymetrics.density)-40;
		this.screenHeight = Math.round(displaymetrics.heightPixels/displaymetrics.density)-40;
		
		initViews();
		// Must run before setListAdapter, which reads the "locations" array this replaces.
		this.jsonObject = clearData(jsonObject);
		setListAdapter();
		
		scrollAndSelectRow();
		
		listView.invalidate();
		
	}


	private void initViews() {
		
		RelativeLayout.LayoutParams listparams = new RelativeLayout.LayoutParams(getDP(screenWidth), getDP(screenHeight));
		
		mainRelativeLayout = new RelativeLayout(getContext());
		mainRelativeLayout.setId(DIALOG_ID);
		
		 String package_name = getContext().getPackageName();
		 Resources resources = getContext().getResources();
		 // The background drawable is looked up by name in the host app's resources at run time.
		 mainRelativeLayout.setBackgroundResource(resources.getIdentifier("rounded_corner", "drawable", package_name));
       
		listView = new ListView(getContext());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The adapter item is the JSONObject at that position, and its full JSON text
				// becomes the "condition" extra of the broadcast.
				JSONObject item = (JSONObject) listView.getAdapter().getItem(position);
				String itemString = item.toString();
				
				Intent intent = new Intent("com.lorvenix.pluginis.broadcast.conditionslistening");
				intent.putExtra("condition", itemString);
				getContext().sendBroadcast(intent);
				
				dismiss();
			}

        });
		
		
		mainRelativeLayout.addView(listView, listparams);
				
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Requested before setContentView below, which is the order Android requires for window
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(mainRelativeLayout);
		
	}
	
	/**
	 * Copies each entry of "locations" into a new array and stores it back under the same key,
	 * mutating and returning the same object. If "locations" is absent or is not an array, the
	 * catch leaves the copy empty, so the key still ends up holding an array.
	 */
	private JSONObject clearData(JSONObject jsonObject) throws JSONException {
		
		JSONArray locationsClean = new JSONArray();

		try {
			JSONArray locations = jsonObject.getJSONArray("locations");
			
			for(int i=0; i < locations.length(); i++){
			    Boolean display = true;
				if(display){
					locationsClean.put(locations.getJSONObject(i));
				}
			}
			
		}catch (JSONException e) { } 
		jsonObject.remove("locations");
		jsonObject.put("locations", locationsClean);
		
		return jsonObject;
	}
	
	private void setListAdapter() throws JSONException {
		
		JSONArray locations;
		
		// Would throw if "locations" were not an array, but clearData has just stored one.
		locations = jsonObject.getJSONArray("locations");
		listView.setAdapter(new DataListAdapter(locations, getContext()));


	}

	private void scrollAndSelectRow() throws JSONException {
		listView.setSelection(checkValueinJsonObject());
	}



	/* Returns the index of the selected location, or -1 if there is none */
	private int checkValueinJsonObject() {
		
		   JSONArray locations;

		   int index = -1;
		    
		    String selectedLoc;
		    
		    try {

		        locations =  jsonObject.getJSONArray("locations");
		        selectedLoc = jsonObject.getString("selectedLoc");
		        // "day" is read only to require it: if it or "selectedLoc" is missing, the catch
		        // returns -1 and no row is highlighted.
		        jsonObject.getString("day");

		        for(int i=0; i < locations.length(); i++){
		            		            
		        	String value = "";
		            // An entry without a string "uuid" compares as the empty string.
		            try {
			            value = locations.getJSONObject(i).getString("uuid");
					} catch (JSONException e) {
					}
	
		            if(value.equals(selectedLoc)){
		                index = i;
		                break;
		            }
		            
		        }
		        
		    } catch (JSONException e) { return -1;}
		    
		    return index;
		
	}
	

	private int getDP(int dpValue) {
		
		// Converts dp to pixels with the current density and truncates; 320 dp at density 3 gives
		// 960.
		return (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources()
						.getDisplayMetrics());
	}
	

	@Override
	public void dismiss() {

		super.dismiss();

	}

			
	/**
	 * Adapter over the JSONArray it is given, where positions map one to one to array indexes and
	 * the position also serves as the item id.
	 */
	class DataListAdapter extends BaseAdapter {

		JSONArray conditions = null;
		Context context;
		LayoutInflater inflater;

		DataListAdapter() {
		}

		public DataListAdapter(JSONArray conditions, Context context) {

			this.conditions = conditions;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			
			return conditions.length();
		}

		@Override
		public JSONObject getItem(int position) {
			
			// Stays null when the position holds no JSONObject.
			JSONObject condition = null;
			try {

				condition = conditions.getJSONObject(position);

			} catch (JSONException e) {
			}

			return condition;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			JSONObject condition = getItem(position);

			// A recycled row keeps its holder in the view tag, so the text view lookup happens
			// once per inflated row.
			if (view == null) {

				view = inflater.inflate(android.R.layout.simple_list_item_1, null);
				conditionHolder = new ConditionHolder();
				
				conditionHolder.text = view
						.findViewById(android.R.id.text1);
				
				view.setTag(conditionHolder);

			} else {

				conditionHolder = (ConditionHolder) view.getTag();

			}

			int alpha = 0;			
			int red = 0;
			int green = 0;
			int blue = 0;
			
			try {
				// The colour comes from the outer object's "color" entry with integer keys a, r, g
				// and b. A failure on any key keeps the values already read and leaves zeros for
				// the rest.
				alpha = jsonObject.getJSONObject("color").getInt("a");
				red = jsonObject.getJSONObject("color").getInt("r");
				green = jsonObject.getJSONObject("color").getInt("g");
				blue = jsonObject.getJSONObject("color").getInt("b");
			} catch (JSONException e) {
				// no colour given: the selected row is grey
			}

			try {
				String fullText = "";
				fullText += "<font size='15px'>"+condition.getString("name")+"</font><br/>";
								
				// Address lines are added only for a non-empty "address" object, giving address_1
				// and an optional ", address_2", then a line break, then city, state and zip. A
				// missing "address" or key throws, and the catch below leaves the row's text
				// unchanged.
				if(condition.getJSONObject("address").length() > 0){
					
					fullText += "<small>"+condition.getJSONObject("address").getString("address_1") +"</small>";
					
					if(!condition.getJSONObject("address").getString("address_2").equals("")){
						fullText += "<small>, "+condition.getJSONObject("address").getString("address_2") +"</small><br/>";
					}else {
						fullText += "<br/>";
					}
					
					fullText += "<small>"+condition.getJSONObject("address").getString("city")+"</small>";
					fullText += "<small>, "+condition.getJSONObject("address").getString("state")+"</small>";
					fullText += "<small>, "+condition.getJSONObject("address").getString("zip")+"</small>";
				}
			
				conditionHolder.text.setText(Html.fromHtml(fullText));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Finds the selected index by scanning the whole array again for each row drawn.
			if(position == checkValueinJsonObject()){
				
				conditionHolder.text.setTypeface(null, Typeface.BOLD);

				// An all-zero ARGB, whether given or defaulted, counts as no colour, so fully
				// transparent black cannot be chosen.
				if(alpha==0 && red==0 && green==0 && blue==0){
					conditionHolder.text.setBackgroundColor(Color.LTGRAY);
				}else{
					conditionHolder.text.setBackgroundColor(Color.argb(alpha, red, green, blue));
				}

				
			}else{

				conditionHolder.text.setTypeface(null, Typeface.NORMAL);
				conditionHolder.text.setBackgroundColor(Color.WHITE);
			}
			
			conditionHolder.text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Padding is given in pixels, not dp.
			conditionHolder.text.setPadding(0, 25, 0, 25);
			conditionHolder.text.setLineSpacing(0, 1.25f);
	
			return view;
			
		}

	}
	

	static class ConditionHolder {
		
		public TextView text;
		
	}

}
