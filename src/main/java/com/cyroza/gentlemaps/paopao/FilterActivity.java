/*
 * Builds three single-choice filter grids and stores each chosen index in shared preferences under
 * FILTER_01 to FILTER_03. The grids hold spot group codes from the database with a leading "all"
 * entry, plus distance and recommend options from string arrays. Each grid is a TableLayout of
 * radio buttons laid out max_columns per row. settingRadioGroup makes each group act as one choice
 * by unchecking the rest on click. A choice is saved as soon as it is clicked, so close only
 * compares stored values with those read in onCreate to report RESULT_OK or RESULT_CANCELED.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;

public class FilterActivity extends BaseActivity {
	private static final String TAG = "FilterActivity";

	/**
	 * Snapshots of the stored filters taken in onCreate, compared by checkUpdated; missing keys
	 * read as 0.
	 */
	private int mFilter01, mFilter02, mFilter03 = 0;

	private TableLayout tableLayout01, tableLayout02, tableLayout03;
	private RadioButton[] radioFilter01;
	private RadioButton[] radioFilter02;
	private RadioButton[] radioFilter03;
	
	/**
	 * Overwritten from the filter_column_count resource in onCreate and after each configuration
	 * change, before drawing.
	 */
	private int max_columns = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		setActionBar(false, R.layout.header_filter, R.string.menu_filter);

		mFilter01 = mPrefs.getInt("FILTER_01", 0);
		mFilter02 = mPrefs.getInt("FILTER_02", 0);
		mFilter03 = mPrefs.getInt("FILTER_03", 0);

		tableLayout01 = (TableLayout) findViewById(R.id.tableLayout_filter01);
		tableLayout02 = (TableLayout) findViewById(R.id.tableLayout_filter02);
		tableLayout03 = (TableLayout) findViewById(R.id.tableLayout_filter03);

		tableLayout01.setStretchAllColumns(true);
		tableLayout02.setStretchAllColumns(true);
		tableLayout03.setStretchAllColumns(true);

		this.max_columns = getResources().getInteger(R.integer.filter_column_count);

		draw();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		this.max_columns = getResources().getInteger(R.integer.filter_column_count);
		// Redrawing reads the stored preferences again, so the current choices survive a change of
		// column count.
		draw();
	}

	// 선택된 필터를 초기화 한다.
	public void initFilter(View v) {
		// Removing the keys makes later reads fall back to 0, the first option of each group,
		// "all" for the group filter, which matches the buttons checked below.
		mEditor.remove("FILTER_01");
		mEditor.remove("FILTER_02");
		mEditor.remove("FILTER_03");
		mEditor.commit();

		radioFilter01[0].setChecked(true);
		radioFilter02[0].setChecked(true);
		radioFilter03[0].setChecked(true);

		for(int i = 1; i < radioFilter01.length; i++) {
			radioFilter01[i].setChecked(false);
		}

		for(int i = 1; i < radioFilter02.length; i++) {
			radioFilter02[i].setChecked(false);
		}

		for(int i = 1; i < radioFilter03.length; i++) {
			radioFilter03[i].setChecked(false);
		}
	}

	@Override
	public void close(View v) {
		// Choices are committed as they are clicked, so this compares preferences against the
		// onCreate snapshot. For example, changing FILTER_02 from 0 to 2 and back to 0 gives
		// RESULT_CANCELED.
		setResult(checkUpdated() ? RESULT_OK : RESULT_CANCELED);
		super.close(v);
	}

	private boolean checkUpdated() {
		int filter01 = mPrefs.getInt("FILTER_01", 0);
		int filter02 = mPrefs.getInt("FILTER_02", 0);
		int filter03 = mPrefs.getInt("FILTER_03", 0);

		return (filter01 != mFilter01 || filter02 != mFilter02 || filter03 != mFilter03);
	}

	private void draw() {
		// Clearing first lets draw run again without duplicating rows; the radio arrays are
		// rebuilt as well, so listeners are attached again afterwards.
		tableLayout01.removeAllViews();
		tableLayout02.removeAllViews();
		tableLayout03.removeAllViews();

		setFilter01();
		setFilter02();
		setFilter03();
		settingRadioGroup();
	}

	// 그룹코드를 반영 한다.
	private void setFilter01() {
		DBAdapter dbAdapter = null;

		try {
			dbAdapter = new DBAdapter(this);
			dbAdapter.open();

			String query = "select cate01_code, desc, substr(cate01_code,length(cate01_code)) "
					+ " from cate01_list "
					+ " where lang = ? ";

			Cursor cursor = dbAdapter.query(query, new String[] {getLanguage()});

			int count = 0;
			// One slot more than the cursor rows because index 0 is the "all" button; a stored
			// index k greater than 0 means the k-th row in query order, with desc at column 1 as
			// its label.
			radioFilter01 = new RadioButton[cursor.getCount() + 1];

			TableRow tableRow = new TableRow(this);
			tableLayout01.addView(tableRow);

			View view;

			// 필터값 전체를 그려 준다.
			view = LayoutInflater.from(this).inflate(
					R.layout.spot_filter_item, tableRow, false);
			radioFilter01[count] = (RadioButton) view.findViewById(R.id.radioButton);

			if(count == mPrefs.getInt("FILTER_01", 0)) {
				radioFilter01[count].setChecked(true);
			}

			TextView textView_desc = (TextView) view.findViewById(R.id.textView_desc);
			textView_desc.setText(getResources().getString(R.string.filter_all));

			tableRow.addView(view);

			// 그룹코드를 그려 준다.
			count++;

			// The first row was created above and count enters the loop at 1, so a new row starts
			// at each multiple of max_columns; with 5 columns, indexes 0 to 4 fill row one and 5
			// to 9 row two.
			while (cursor.moveToNext()) {
				// row 생성.
				if (count == 0 || ((count) % max_columns == 0)) {
					tableRow = new TableRow(this);
					tableLayout01.addView(tableRow);
				}

				view = LayoutInflater.from(this).inflate(R.layout.spot_filter_item, tableRow, false);
				radioFilter01[count] = (RadioButton) view.findViewById(R.id.radioButton);

				if(count == mPrefs.getInt("FILTER_01", 0)) {
					radioFilter01[count].setChecked(true);
				}

				textView_desc = (TextView) view.findViewById(R.id.textView_desc);
				textView_desc.setText(cursor.getString(1));

				tableRow.addView(view);

				count++;
			}

			dbAdapter.closeCursor(cursor);

			// 나머지 빈 영역 채우기
			if (count < max_columns) {
				// Padding happens only when everything fits in one row. With 5 columns, "all" plus
				// 2 groups gives count 3, so two invisible cells are added; a partly filled later
				// row is not padded.
				fillRemainArea(count, tableRow);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	// 거리 필터를 반영 한다.
	private void setFilter02() {
		int count = 0;

		String[] categories = getResources().getStringArray(R.array.filter_array_distance);
		// The stored FILTER_02 value is a position in filter_array_distance, so reordering that
		// array changes what a saved choice means; the same holds for FILTER_03 below.
		radioFilter02 = new RadioButton[categories.length];

		TableRow tableRow = null;
		View view;

		for (String str : categories) {
			// row 생성.
			if (count == 0 || ((count) % max_columns == 0)) {
				tableRow = new TableRow(this);
				tableLayout02.addView(tableRow);
			}

			view = LayoutInflater.from(this).inflate(R.layout.spot_filter_item, tableRow, false);
			radioFilter02[count] = (RadioButton) view.findViewById(R.id.radioButton);

			if(count == mPrefs.getInt("FILTER_02", 0)) {
				radioFilter02[count].setChecked(true);
			}

			TextView textView_desc = (TextView) view.findViewById(R.id.textView_desc);
			textView_desc.setText(str);

			tableRow.addView(view);
			count++;
		}

		// 나머지 빈 영역 채우기
		if (count < max_columns) {
			fillRemainArea(count, tableRow);
		}
	}

	// 추천 필터를 반영 한다.
	private void setFilter03() {
		int count = 0;

		String[] recommends = getResources().getStringArray(R.array.filter_array_recommend);
		radioFilter03 = new RadioButton[recommends.length];

		TableRow tableRow = null;
		View view;

		for (String str : recommends) {
			// row 생성.
			if (count == 0 || ((count) % max_columns == 0)) {
				tableRow = new TableRow(this);
				tableLayout03.addView(tableRow);
			}

			view = LayoutInflater.from(this).inflate(R.layout.spot_filter_item, tableRow, false);
			radioFilter03[count] = (RadioButton) view.findViewById(R.id.radioButton);

			if(count == mPrefs.getInt("FILTER_03", 0)) {
				radioFilter03[count].setChecked(true);
			}

			TextView textView_desc = (TextView) view.findViewById(R.id.textView_desc);
			textView_desc.setText(str);

			tableRow.addView(view);
			count++;
		}

		// 나머지 빈 영역 채우기
		if (count < max_columns) {
			fillRemainArea(count, tableRow);
		}
	}

	// 마지막 행의 빈 영역 채우기
	private void fillRemainArea(int count, TableRow tableRow) {
		View view;
		// Adds max_columns minus count invisible cells; with all columns stretched, this keeps a
		// short single row from spreading its visible cells across the full width.
		for (int i = count; i < max_columns; i++) {
			view = LayoutInflater.from(this).inflate(R.layout.spot_filter_item, tableRow, false);
			view.setVisibility(View.INVISIBLE);
			tableRow.addView(view);
		}
	}

	// 필터링 옵션을 반영 한다.
	private void settingRadioGroup() {
		for(int i = 0; i < radioFilter01.length; i++) {
			// Each button's tag is its array index, read back on click to know which choice was
			// made and which index to store.
			radioFilter01[i].setTag(i);
			radioFilter01[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					boolean ischecked = radioFilter01[index].isChecked();

					// A checked click stores the index, and the loop below sets every other button
					// in the group to unchecked. This is how the group stays single-choice while
					// its buttons sit in separate TableRows.
					if(ischecked) {
						mEditor.putInt("FILTER_01", index);
						mEditor.commit();
					}

					for(int i = 0; i < radioFilter01.length; i++) {
						if(i != index) {
							radioFilter01[i].setChecked(!ischecked);
						}
					}
				}
			});
		}

		// Distance group, wired the same way and stored under FILTER_02.
		for(int i = 0; i < radioFilter02.length; i++) {
			radioFilter02[i].setTag(i);
			radioFilter02[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					boolean ischecked = radioFilter02[index].isChecked();

					if(ischecked) {
						mEditor.putInt("FILTER_02", index);
						mEditor.commit();
					}

					for(int i = 0; i < radioFilter02.length; i++) {
						if(i != index) {
							radioFilter02[i].setChecked(!ischecked);
						}
					}
				}
			});
		}

		// Recommend group, wired the same way and stored under FILTER_03.
		for(int i = 0; i < radioFilter03.length; i++) {
			radioFilter03[i].setTag(i);
			radioFilter03[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					boolean ischecked = radioFilter03[index].isChecked();

					if(ischecked) {
						mEditor.putInt("FILTER_03", index);
						mEditor.commit();
					}

					for(int i = 0; i < radioFilter03.length; i++) {
						if(i != index) {
							radioFilter03[i].setChecked(!ischecked);
						}
					}
				}
			});
		}
	}
}
