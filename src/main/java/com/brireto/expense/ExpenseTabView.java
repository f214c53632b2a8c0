/*
 * Expense tab container that supplies its unclassified and classified tab views to the base class.
 * When a notification route is pending, it fetches the route action for the expense view, and a
 * first-smart-match route shows a snackbar message.
 */
package com.brireto.expense;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.google.android.material.snackbar.Snackbar;
import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.TopTabContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.misc.NotificationRoute;
import com.brireto.misc.NotificationRouter;
import com.brireto.misc.PerformRouteAction;
import com.brireto.misc.RouteAction;
import com.brireto.misc.ViewId;

public class ExpenseTabView extends TopTabContainedView {
    public ExpenseTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpenseTabView(Context context, ViewContainer viewContainer, Bundle args) {
        super(context, viewContainer, args);
        // Only a PerformRouteAction is handled; any other RouteAction returned for the expense
        // view is ignored.
        if (NotificationRouter.INSTANCE.hasRoute()) {
            RouteAction routeAction = NotificationRouter.INSTANCE.getRouteAction(ViewId.EXPENSE);
            if (routeAction instanceof PerformRouteAction) handleAction((PerformRouteAction) routeAction);
        }
    }

    private void handleAction(PerformRouteAction performRouteAction) {
        if (performRouteAction.getRoute().equals(NotificationRoute.FIRST_SMART_MATCH)) {
            Snackbar.make(this, "scroll to transaction", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public Class<? extends TitledContainedView> getUnclassifiedClass() {
        return UnclassifiedExpensesView.class;
    }

    @Override
    public Class<? extends TitledContainedView> getClassifiedClass() {
        return ExpensesView.class;
    }

}
