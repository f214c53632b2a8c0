/*
 * Groups incomes into one section per calendar month for a sectioned list, with a running total
 * per month in each header. addData merges new incomes into existing sections or creates new ones.
 * It then re-sorts sections newest month first and items newest date first within each section.
 * Item and header views are recycled through tagged holders.
 */
package com.brireto.income.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brireto.R;
import com.brireto.baseui.adapter.RealmSectionedAdapter;
import com.brireto.realm.Income;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Incomes in one section per month, newest first, each header showing the month's total.
 */
public class IncomeAdapter extends RealmSectionedAdapter<Income, IncomeAdapter.IncomeHeader> {

	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * LLL gives the standalone abbreviated month name in the default locale, followed by the
	 * four-digit year.
	 */
	private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("LLL yyyy");

	public static class IncomeHeader {
		public GregorianCalendar mCalendar;
		/**
		 * Sum of the totals of every income added to this section; addData only ever adds to it.
		 */
		public double mTotal;

		public IncomeHeader(GregorianCalendar date) {
			// Copies the time into a new calendar, since addData reuses one calendar for every
			// income and would otherwise shift this header's month.
			mCalendar = new GregorianCalendar();
			mCalendar.setTimeInMillis(date.getTimeInMillis());
		}
	}

	public IncomeAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void addData(List<Income> objects) {
		// A single calendar is reused across the loop; headers copy it, so reuse does not move
		// their months.
		GregorianCalendar calendar = new GregorianCalendar();
		for (Income income : objects) {
			boolean found = false;
			calendar.setTimeInMillis(Income.getDate(income).getTime());
			for (Section section : mSections) {
				// Month and year must both match, so the same month in two different years gives
				// two sections.
				if (calendar.get(Calendar.MONTH) == section.mData.mCalendar.get(Calendar.MONTH)
						&& calendar.get(Calendar.YEAR) == section.mData.mCalendar.get(Calendar.YEAR)) {
					section.mItems.add(income);
					section.mData.mTotal += income.getTotal();
					found = true;
					break;
				}
			}
			if (!found) {
				Section section = addSection(new IncomeHeader(calendar));
				section.mItems.add(income);
				section.mData.mTotal += income.getTotal();
			}
		}
		Collections.sort(mSections, new Comparator<Section>() {
			@Override
			public int compare(Section section, Section section2) {
				// The negated comparison puts the latest header first. Each header holds the exact
				// time of the income that created its section, which still orders whole months
				// correctly, e.g. April before March of the same year.
				return -section.mData.mCalendar.compareTo(section2.mData.mCalendar);
			}
		});
		for (Section section : mSections) {
			Collections.sort(section.mItems, new Comparator<Income>() {
				@Override
				public int compare(Income o, Income oo) {
					// The same negation orders items newest date first within a section.
					return -Income.getDate(o).compareTo(Income.getDate(oo));
				}
			});
		}
	}

	@Override
	protected View getItemView(Income income, View convertView, ViewGroup parent, int position) {
		ItemHolder holder;
		// Reuses a view only when its tag is an ItemHolder, so a recycled header view is never
		// filled as a row.
		if (convertView != null && convertView.getTag() instanceof ItemHolder) {
			holder = (ItemHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.row_expense, parent, false);
			holder = new ItemHolder();
			holder.dayTextView = convertView.findViewById(R.id.row_expense_day);
			holder.colorView = convertView.findViewById(R.id.row_expense_color);
			holder.totalTextView = convertView.findViewById(R.id.row_expense_total);
			holder.descriptionTextView = convertView.findViewById(R.id.row_expense_description);
			holder.categoryTextView = convertView.findViewById(R.id.row_expense_category);
			convertView.setTag(holder);
		}
		holder.colorView.setBackgroundColor(mContext.getResources().getColor(R.color.businessColor));
		holder.dayTextView.setText(DateFormat.format("dd", Income.getDate(income)));
		// Amounts are formatted as US currency whatever the device locale.
		holder.totalTextView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(income.getTotal()));
		holder.descriptionTextView.setText(income.getDescription());
		if (income.getCategory_obj() != null) {
			holder.categoryTextView.setText(income.getCategory_obj().getName());
		} else {
			// An income without a category shows the uncategorized label.
			holder.categoryTextView.setText(mContext.getString(R.string.uncategorized));
		}
		return convertView;
	}

	@Override
	protected View getHeaderView(Section section, View convertView, ViewGroup parent) {
		SectionHolder holder;
		if (convertView != null && convertView.getTag() instanceof SectionHolder) {
			holder = (SectionHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.header_two_part, parent, false);
			holder = new SectionHolder();
			holder.leftTextView = convertView.findViewById(R.id.two_part_header_left);
			holder.rightTextView = convertView.findViewById(R.id.two_part_header_right);
			convertView.setTag(holder);
		}
		holder.leftTextView.setText(MONTH_FORMAT.format(section.mData.mCalendar.getTime()));
		// The header total uses the same US currency format as the rows.
		holder.rightTextView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(section.mData.mTotal));
		return convertView;
	}

	class SectionHolder {
		TextView leftTextView;
		TextView rightTextView;
	}

	class ItemHolder {
		TextView dayTextView;
		TextView totalTextView;
		TextView descriptionTextView;
		TextView categoryTextView;
		View colorView;
	}
}
