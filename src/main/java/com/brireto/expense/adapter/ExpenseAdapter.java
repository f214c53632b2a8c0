package com.brireto.expense.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.adapter.BaseSectionedAdapter;
import com.brireto.baseui.adapter.RealmSectionedAdapter;
import com.brireto.realm.Expense;
import com.brireto.realm.Variables;
import com.brireto.ui.BackgroundForStatus;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ExpenseAdapter extends RealmSectionedAdapter<Expense, ExpenseAdapter.ExpenseHeader> {

	private final BaseContainedView mView;
	private final Context mContext;
	private final Variables mVariables;
	private final LayoutInflater mInflater;
	private boolean mSelectMode = false;
	private long mSelectedId;
	/**
	 * "LLL" is the standalone month name and follows the default locale, e.g. "Mar 2024".
	 */
	private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("LLL yyyy");

	public static class ExpenseHeader {
		public GregorianCalendar mCalendar;
		public double mCostTotal;

		public ExpenseHeader(GregorianCalendar date) {
			// Copy the time instead of keeping the passed calendar, because addData reuses one
			// calendar for every expense; sharing it would make all headers show the last
			// expense's month.
			mCalendar = new GregorianCalendar();
			mCalendar.setTimeInMillis(date.getTimeInMillis());
		}
	}

	public ExpenseAdapter(BaseContainedView view) {
		mView = view;
		mContext = mView.getContext();
		mVariables = Variables.getLive(mView.getContainer().getRealm());
		mInflater = LayoutInflater.from(mContext);
		mSelectMode = false;
	}

	public ExpenseAdapter(BaseContainedView view, long selectedId) {
		mView = view;
		mContext = mView.getContext();
		mVariables = Variables.getLive(mView.getContainer().getRealm());
		mInflater = LayoutInflater.from(mContext);
		mSelectMode = true;
		mSelectedId = selectedId;
	}

	/**
	 * Groups expenses into one section per month, newest month first,
	 * with the expenses of each month sorted newest first.
	 */
	@Override
	public void addData(List<Expense> objects) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		boolean found = false;
		for (Expense expense : objects) {
			found = false;
			gregorianCalendar.setTimeInMillis(Expense.getDate(expense).getTime());
			// Sections are matched by month and year only, so each month gets one section. Calling
			// addData again adds to existing sections and their totals.
			for (int sectionPos = mSections.size() - 1; sectionPos >= 0; sectionPos--) {
				Section section = mSections.get(sectionPos);
				if (gregorianCalendar.get(Calendar.MONTH) == section.mData.mCalendar.get(Calendar.MONTH)
						&& gregorianCalendar.get(Calendar.YEAR) == section.mData.mCalendar.get(Calendar.YEAR)) {
					section.mItems.add(expense);
					section.mData.mCostTotal += expense.getTotal();
					found = true;
					break;
				}
			}
			if (!found) {
				// The header keeps the full time of the first expense seen for that month. Sorting
				// below still orders by month, since no two sections share a month.
				Section section = addSection(new ExpenseHeader(gregorianCalendar));
				section.mItems.add(expense);
				section.mData.mCostTotal += expense.getTotal();
			}
		}
		// Negated compare puts the newest month first, e.g. Mar 2024 before Feb 2024 before Dec
		// 2023.
		Collections.sort(mSections, new Comparator<Section>() {

			@Override
			public int compare(Section section, Section section2) {
				return -section.mData.mCalendar.compareTo(section2.mData.mCalendar);
			}
		});
		for (Section section : mSections) {
			// Newest first within the month, e.g. Mar 20 before Mar 5.
			Collections.sort(section.mItems, new Comparator<Expense>() {

				@Override
				public int compare(Expense o, Expense oo) {
					return -Expense.getDate(o).compareTo(Expense.getDate(oo));
				}
			});
		}
	}

	@Override
	protected View getItemView(Expense expense, View convertView, ViewGroup parent,
                               int position) {
		ItemHolder holder;
		// The instanceof check rejects recycled header views, which carry a SectionHolder tag, and
		// inflates a fresh row instead.
		if (convertView != null && convertView.getTag() instanceof ItemHolder) {
			holder = (ItemHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.row_expense, parent,
					false);
			holder = new ItemHolder();
			holder.dayTextView = convertView.findViewById(R.id.row_expense_day);
			holder.colorView = convertView.findViewById(R.id.row_expense_color);
			holder.costTextView = convertView.findViewById(R.id.row_expense_total);
			holder.descriptionTextView = convertView.findViewById(R.id.row_expense_description);
			holder.categoryTextView = convertView.findViewById(R.id.row_expense_category);
			convertView.setTag(holder);
		}
		// Selected state is only written in select mode. Otherwise a recycled row keeps whatever
		// state it had.
		if (mSelectMode) {
			convertView.setSelected(expense.getId() == mSelectedId);
		}
		holder.colorView.setBackgroundColor(mContext.getResources().getColor(expense.isPersonal() ? R.color.personalColor : R.color.businessColor));
		// "dd" is the two-digit day of month, e.g. "05".
		holder.dayTextView.setText(DateFormat.format("dd", Expense.getDate(expense)));
		// Amounts are always formatted as US currency, whatever the device locale, e.g. 12.5
		// becomes "$12.50".
		holder.costTextView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(expense.getTotal()));
		holder.descriptionTextView.setText(expense.getDescription());
		// An expense with no category object shows the "uncategorized" label.
		if (expense.getCategory_obj() != null) {
			holder.categoryTextView.setText(expense.getCategory_obj().getName());
		} else {
			holder.categoryTextView.setText(mContext.getString(R.string.uncategorized));
		}

		BackgroundForStatus.apply(convertView, expense);

		return convertView;
	}

	@Override
	protected View getHeaderView(Section section, View convertView, ViewGroup parent) {
		SectionHolder holder;
		// Same recycling rule as rows: only a view tagged with a SectionHolder is reused.
		if (convertView != null && convertView.getTag() instanceof SectionHolder) {
			holder = (SectionHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.header_two_part, parent,
					false);
			holder = new SectionHolder();
			holder.leftTextView = convertView.findViewById(R.id.two_part_header_left);
			holder.rightTextView = convertView.findViewById(R.id.two_part_header_right);
			convertView.setTag(holder);
		}
		holder.leftTextView.setText(MONTH_FORMAT.format(section.mData.mCalendar.getTime()));
		holder.rightTextView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(section.mData.mCostTotal));
		return convertView;
	}

	class SectionHolder {
		TextView leftTextView;
		TextView rightTextView;
	}

	public class ItemHolder {
		TextView dayTextView;
		TextView costTextView;
		TextView descriptionTextView;
		TextView categoryTextView;
		View colorView;
	}
}
