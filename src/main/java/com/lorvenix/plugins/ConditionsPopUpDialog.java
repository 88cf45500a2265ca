/*
 * Builds a modal list dialog that lets the user pick one entry from the favterms array of a JSON
 * object. The constructor builds the views, filters favterms down to entries whose display flag is
 * true, binds the filtered array to a list adapter and scrolls to the entry whose tid matches
 * currentTID, which is also drawn highlighted. Tapping a row broadcasts that entry's JSON text and
 * closes the dialog.
 */
package com.lorvenix.plugins;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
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

public class ConditionsPopUpDialog extends Dialog {
	/**
	 * Id given to the root layout.
	 */
	private static final int DIALOG_ID = 12000;
	private RelativeLayout mainRelativeLayout;
	private ListView listView;
	private ConditionHolder conditionHolder;
	private JSONObject jsonObject;

	public ConditionsPopUpDialog(Context context, JSONObject jsonObject)
			throws JSONException {
		super(context);
		this.jsonObject = jsonObject;
		// Order matters: the list must exist before the adapter is set, and the filtered array
		// must replace the raw one before the adapter and the selected index read it.
		initViews();
		// clearData edits the passed object in place and returns that same object, so the caller's
		// JSON also loses its hidden entries.
		this.jsonObject = clearData(jsonObject);
		setListAdapter();
		scrollAndSelectRow();
		listView.invalidate();
	}

	private void initViews() {
		RelativeLayout.LayoutParams listparams = new RelativeLayout.LayoutParams(
				getDP(300), getDP(400));

		mainRelativeLayout = new RelativeLayout(getContext());
		mainRelativeLayout.setId(DIALOG_ID);
		String package_name = getContext().getPackageName();
		Resources resources = getContext().getResources();
		// The background drawable is looked up by name in the app's own package; if it is absent
		// the identifier is 0 and no background is set.
		mainRelativeLayout.setBackgroundResource(resources.getIdentifier(
				"rounded_corner", "drawable", package_name));

		listView = new ListView(getContext());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions refer to the filtered array, so the broadcast carries the entry that
				// was displayed.
				JSONObject item = (JSONObject) listView.getAdapter().getItem(
						position);
				String itemString = item.toString();
				Intent intent = new Intent(
						"com.lorvenix.pluginis.broadcast.conditionslistening");
				intent.putExtra("condition", itemString);
				getContext().sendBroadcast(intent);
				dismiss();
			}
		});
		mainRelativeLayout.addView(listView, listparams);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Android requires window features to be requested before content is set, so this must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mainRelativeLayout);
	}
	
	private JSONObject clearData(JSONObject jsonObject)throws JSONException{
		JSONArray favtermsClean=new JSONArray();
		try {
			JSONArray favterms = jsonObject.getJSONArray("favterms");
			Boolean display;
			for (int i = 0; i < favterms.length(); i++) {
				// optBoolean yields false for a missing or non-boolean flag, so such entries are
				// dropped.
				display= favterms.getJSONObject(i).optBoolean("display");
				if(display)favtermsClean.put(favterms.getJSONObject(i));
			}
		} catch (JSONException e) {}
		
		// If favterms is missing or not an array, the exception is swallowed and an empty array is
		// stored instead.
		jsonObject.remove("favterms");
		jsonObject.put("favterms", favtermsClean);
		return jsonObject;
	}
	private void setListAdapter() throws JSONException {
		JSONArray conditions = jsonObject.getJSONArray("favterms");
		listView.setAdapter(new DataListAdapter(conditions, getContext()));

	}

	private void scrollAndSelectRow() throws JSONException {
		listView.setSelection(checkValueinJsonObject());

	}

	private int checkValueinJsonObject() {
		int index = 0;
		try {
			JSONArray favterms = jsonObject.getJSONArray("favterms");
			// A missing currentTID or favterms leaves index 0, the first row.
			int currentTID = jsonObject.getInt("currentTID");
			for (int i = 0; i < favterms.length(); i++) {
				// Entries without an integer tid compare as -1. Example: tids 5, 8, 9 with
				// currentTID 8 give index 1.
				int value = -1;
				try {
					value = favterms.getJSONObject(i).getInt("tid");
				} catch (JSONException e) {
				}
				if (currentTID == value) {
					index = i;
					break;
				}
			}
		} catch (JSONException e) {
		}
		return index;
	}

	class DataListAdapter extends BaseAdapter {
		JSONArray conditions = null;
		Context context;
		LayoutInflater inflater;

		DataListAdapter() {
		}

		public DataListAdapter(JSONArray conditions, Context context) {
			this.conditions = conditions;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return conditions.length();
		}

		@Override
		public JSONObject getItem(int position) {
			// Returns null when the position holds no JSON object.
			JSONObject condition = null;
			try {
				condition = conditions.getJSONObject(position);
			} catch (JSONException e) {
			}
			return condition;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject condition = getItem(position);

			// Recycled rows reuse the holder stored in their tag instead of looking up the
			// TextView again.
			if (convertView == null) {
				convertView = inflater.inflate(
						android.R.layout.simple_list_item_1, null);
				conditionHolder = new ConditionHolder();
				conditionHolder.text = convertView
						.findViewById(android.R.id.text1);
				convertView.setTag(conditionHolder);

			} else {
				conditionHolder = (ConditionHolder) convertView.getTag();
			}
			try {
				conditionHolder.text.setText(condition.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The matching index is recomputed for every row; the match is drawn gray and all
			// others white, which also resets colors left on recycled views.
			if (position == checkValueinJsonObject()) {
				conditionHolder.text.setBackgroundColor(Color.LTGRAY);

			} else {

				conditionHolder.text.setBackgroundColor(Color.WHITE);
			}

			return convertView;
		}
	}

	static class ConditionHolder {

		public TextView text;
	}

	private int getDP(int dpValue) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext()
						.getResources().getDisplayMetrics());
	}

	@Override
	public void dismiss() {

		super.dismiss();
	}
}
