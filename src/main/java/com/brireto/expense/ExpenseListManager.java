/*
 * Groups a list of expenses by calendar month, keyed by the first instant of the month, and keeps
 * for each month a running total and the list index of its first expense. The sections are rebuilt
 * from scratch on construction and on each updateSections call, and getSectionForMonth looks one
 * up. All three share a single calendar, which each step overwrites before reading it.
 */
package com.brireto.expense;

import androidx.collection.ArrayMap;

import com.brireto.realm.Expense;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ExpenseListManager {

    ArrayMap<Date, ExpenseListSection> sectionMap;
    GregorianCalendar calendar = new GregorianCalendar();

    public ExpenseListManager(List<Expense> expenses) {
        sectionMap = createSections(expenses);
    }

    public ArrayMap<Date, ExpenseListSection> updateSections(List<Expense> listExpenses) {
        sectionMap = createSections(listExpenses);
        return sectionMap;
    }

    public ArrayMap<Date, ExpenseListSection> getSections() {
        return sectionMap;
    }

    //pass in a list of expenses, creates a map of expense list sections by date from the expense list
    private ArrayMap<Date, ExpenseListSection> createSections(List<Expense> listExpenses) {
        ArrayMap<Date, ExpenseListSection> newSectionMap = new ArrayMap<>();
        addToSectionMap(listExpenses, newSectionMap);
        return newSectionMap;
    }

    /**
     * Walks the list in order, so a month's index is the position of its first expense; if the
     * same month shows up again later in the list, those expenses only add to its total.
     */
    private void addToSectionMap(List<Expense> listExpenses, ArrayMap<Date, ExpenseListSection> newSectionMap) {
        for (int i = 0; i < listExpenses.size(); i++) {
            Expense expense = listExpenses.get(i);

            calendar.setTimeInMillis(Expense.getDate(expense).getTime());

            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            // Truncating to midnight on the 1st makes every expense in a month map to the same
            // key; for example, 10:30 on the 17th becomes 00:00:00.000 on the 1st of that month,
            // in the default time zone.
            calendar.set(year, month, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if (!newSectionMap.containsKey(calendar.getTime())) {
                ExpenseListSection section = new ExpenseListSection(calendar.getTime(), i);
                newSectionMap.put(calendar.getTime(), section);
            }

            ExpenseListSection section = newSectionMap.get(calendar.getTime());
            section.addToTotal(expense.getTotal());
        }
    }

    /**
     * Builds the key the same way as addToSectionMap, so month is zero-based as in Calendar.MONTH;
     * returns null when no expense fell in that month.
     */
    public ExpenseListSection getSectionForMonth(int year, int month) {
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return sectionMap.get(calendar.getTime());
    }

    public static class ExpenseListSection {
        private double total;
        private int index;
        private Date date;

        public ExpenseListSection(Date date, int index) {
            this.date = date;
            this.index = index;
        }

        public void addToTotal(double total) {
            this.total += total;
        }

        public double getTotal() {
            return total;
        }

        public int getIndex() {
            return index;
        }

        public Date getDate() {
            return date;
        }
    }
}
