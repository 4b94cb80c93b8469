/*
 * Shows a settings list built from the settings_list_content string array plus a final
 * remember-password checkbox row. A click on position 0, 1 or 2 opens the change-PIN,
 * change-password or user-data screen, and a click on 3 logs out; other positions do nothing. The
 * adapter uses two view types with view holders so recycled rows keep their widgets. The checkbox
 * row reads and writes the remember-password setting through the credentials manager.
 */
package com.evtevex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garlaro.android.ease.widget.view.CheckBoxWidget;
import com.evtevex.android.R;

public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		initList();
	}

	private void initList() {
		ListView settingsListView = (ListView) findViewById(R.id.list);

		SettingsListAdapter adapter = new SettingsListAdapter(getResources().getStringArray(
				R.array.settings_list_content));

		settingsListView.setAdapter(adapter);
		settingsListView.setOnItemClickListener(mItemClickListener);
	}

	/**
	 * The cases follow the order of entries in settings_list_content, so reordering that array
	 * requires changing these positions too.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
				case 0:
					startActivity(new Intent(getApplicationContext(), ChangePinActivity.class));
					break;
				case 1:
					startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
					break;
				case 2:
					startActivity(new Intent(getApplicationContext(), UserDataActivity.class));
					break;
				case 3: // logout
					logout();
					break;

				default:
					break;
			}
		}
	};

	private class SettingsListAdapter extends BaseAdapter {

		/**
		 * View type values must run from 0 to getViewTypeCount() - 1 for ListView recycling.
		 */
		private static final int VIEW_TYPE_SINGLE_CHOICE = 0;
		private static final int VIEW_TYPE_CHECKBOX = 1;

		private String[] mListContent;

		public SettingsListAdapter(String[] listContent) {
			mListContent = listContent;
		}

		@Override
		public int getItemViewType(int position) {
			// The last row is always the checkbox; with four strings, getCount is 5 and position 4
			// gets the checkbox type.
			if (position == getCount() - 1) {
				return VIEW_TYPE_CHECKBOX;
			} else {
				return VIEW_TYPE_SINGLE_CHOICE;
			}
		}

		// One extra row at the end holds the remember-password checkbox
		@Override
		public int getCount() {
			// A null array yields no rows at all, not even the checkbox.
			return mListContent != null ? mListContent.length + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return mListContent != null ? mListContent[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of view type constants above; ListView sizes its recycling
			// pools from it.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);

			// ListView only hands back a convertView of the same view type, so the holder cast
			// below matches the tag set when it was inflated.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				if (viewType == VIEW_TYPE_CHECKBOX) {
					convertView = inflater.inflate(R.layout.checkbox_list_item, parent, false);
					CheckBoxViewHolder holder = new CheckBoxViewHolder();
					holder.checkBoxWidget = (CheckBoxWidget) convertView.findViewById(R.id.check_box);
					convertView.setTag(holder);
				} else {
					convertView = inflater.inflate(R.layout.single_choice_list_item, parent, false);
					ViewHolder holder = new ViewHolder();
					holder.choiceText = (TextView) convertView.findViewById(R.id.choice_text);
					convertView.setTag(holder);
				}
			}

			if (viewType != VIEW_TYPE_CHECKBOX) {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.choiceText.setText(mListContent[position]);
			} else {
				CheckBoxViewHolder holder = (CheckBoxViewHolder) convertView.getTag();
				// Text, checked state and listener are set on every bind because the row may be a
				// recycled view.
				holder.checkBoxWidget.setText(parent.getContext().getResources()
						.getString(R.string.remember_password_label));
				// A click listener, as CheckBoxWidget puts its own checked-change listener in place
				// when it is attached to the window.
				holder.checkBoxWidget.setChecked(getCredentialsManager().remembersPassword());
				// A new listener on each bind replaces the previous one, so each click writes the
				// current checked state once.
				holder.checkBoxWidget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getCredentialsManager().setRememberPassword(((CompoundButton) v).isChecked());
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			TextView choiceText;
		}

		private class CheckBoxViewHolder {
			CheckBoxWidget checkBoxWidget;
		}

	}

}
