/*
 * A two-tab income screen that names the view class for each tab: unclassified incomes use
 * UnclassifiedIncomeView and classified incomes use IncomeListView.
 */
package com.brireto.income;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.TopTabContainedView;
import com.brireto.baseui.ViewContainer;

public class IncomeTabView extends TopTabContainedView {


    public IncomeTabView(Context context, AttributeSet as) {
        super(context, as);
    }

    public IncomeTabView(Context context, ViewContainer container, Bundle args) {
        super(context, container, args);
    }

    /**
     * Returns a class rather than an instance, so the tab container creates the view itself.
     */
    @Override
    public Class<? extends TitledContainedView> getUnclassifiedClass() {
        return UnclassifiedIncomeView.class;
    }

    @Override
    public Class<? extends TitledContainedView> getClassifiedClass() {
        return IncomeListView.class;
    }
}
