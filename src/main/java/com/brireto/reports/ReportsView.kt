/*
 * Shows a report request form with report type, business, category selection, date range and extra
 * email recipients, and passes every edit to a presenter that answers with a ReportViewState
 * through render. Clicks on form rows either call the presenter directly or open selection screens
 * through the container, whose results come back through onResult keyed by request code. Each
 * render rewrites the labels and matches the email rows to the state's list. Progress changes go
 * through a debounced subject, so only the latest generating/loading pair reaches the two progress
 * views. The presenter is started in onResume and cleaned up in onPause and onDestroy.
 */
package com.brireto.reports

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.dataproviders.localstorage.BusinessRealmStorage
import com.brireto.dataproviders.localstorage.CategoryRealmStorage
import com.brireto.library.Utils
import com.brireto.misc.ForwardRoute
import com.brireto.misc.NotificationRouter
import com.brireto.misc.Request
import com.brireto.misc.ViewId
import com.brireto.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class ReportsView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments), ReportsContract.View {
    private var presenter: ReportsContract.Presenter? = null
    private lateinit var reportsClickListener: OnClickListener
    private val businessStorage = BusinessRealmStorage(container.realm)
    private val categoriesStorage = CategoryRealmStorage(container.realm)
    /**
     * Short date pattern used both to show dates and to read the shown text back when a picker
     * opens: the month is unpadded, the day has two digits and the year has two digits, and
     * Locale.US keeps the format independent of the device locale. A parsed value always has a
     * time of midnight.
     */
    private val dateFormat = SimpleDateFormat("M/dd/yy", Locale.US)

    private lateinit var typeTextView: TextView
    private lateinit var businessesText: TextView
    private lateinit var startText: TextView
    private lateinit var endText: TextView
    private lateinit var categoriesText: TextView
    private lateinit var emailsLayout: LinearLayout
    private lateinit var reportProgress: View
    private lateinit var defaultEmailText: TextView
    private lateinit var loadingProgress: View

    private val startPickerTag = "StartDatePicker"
    private val endPickerTag = "EndDatePicker"
    /**
     * One Calendar is shared by both pickers, and set(year, month, day) changes only the date
     * fields, so the hour and minute stay at whatever it held since construction.
     */
    private var calendar: Calendar = Calendar.getInstance()

    // Pair of (generating report, loading) flags
    private val generatingSubj: PublishSubject<Pair<Boolean, Boolean>> = PublishSubject.create()
    /**
     * Kept so that re-initialising and onDestroy can dispose the progress subscription.
     */
    private var generatingDisposable: Disposable? = null

    /**
     * Order matters: the subject subscription exists before any render, views are looked up after
     * inflation and before the listeners attach, and the presenter is created last but only
     * started in onResume.
     */
    init {
        initChangeGeneratingObservable()

        inflate(context, R.layout.view_reports, this)

        initializeViews()
        initializeClickListener()

        val user = User.getCurrent(container.realm)
        val email = user.email
        val accessToken = User.tokenString(user)
        setPresenter(ReportFormPresenter(this, ReportsRepositoryImpl.getInstance(APIReport.getInstance(), accessToken), email, businessStorage, categoriesStorage))
    }

    /**
     * With the 500 ms debounce, a loading state followed within half a second by a form state
     * applies only the final pair, so a brief load does not flash. Generating wins over loading
     * when both flags are true, and with neither set both progress views are hidden.
     */
    private fun initChangeGeneratingObservable() {
        generatingDisposable?.dispose()
        generatingDisposable = generatingSubj
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.first) {
                        reportProgress.visibility = View.VISIBLE
                        loadingProgress.visibility = View.GONE
                    } else if (it.second) {
                        reportProgress.visibility = View.GONE
                        loadingProgress.visibility = View.VISIBLE
                    } else {
                        reportProgress.visibility = View.GONE
                        loadingProgress.visibility = View.GONE
                    }
                }
    }

    override fun onResume() {
        super.onResume()

        presenter?.start()
        // After the presenter starts, a pending notification route that forwards to the
        // previous-reports screen is followed at once, and other route actions are ignored here.
        if (NotificationRouter.hasRoute()) {
            val action = NotificationRouter.getRouteAction(ViewId.REPORTS)
            if (action is ForwardRoute) {
                if (action.viewId == ViewId.PREVIOUS_REPORTS) {
                    previousReportsClicked()
                }
            }

        }
    }

    override fun onPause() {
        super.onPause()
        presenter?.cleanup()
    }

    private fun initializeViews() {
        typeTextView = findViewById(R.id.report_type_text)
        businessesText = findViewById(R.id.report_businesses_text)
        startText = findViewById(R.id.report_start_date_text)
        endText = findViewById(R.id.report_end_date_text)
        categoriesText = findViewById(R.id.report_categories_text)
        emailsLayout = findViewById(R.id.report_other_emails_layout)
        reportProgress = findViewById(R.id.progress_generating_report)
        loadingProgress = findViewById(R.id.loading_view)
        defaultEmailText = findViewById(R.id.report_default_email)
    }

    private fun initializeClickListener() {
        // One listener serves all seven clickable views and dispatches by view id, and any id not
        // listed does nothing.
        reportsClickListener = OnClickListener { view ->
            when (view.id) {
                R.id.button_previous_reports -> previousReportsClicked()
                R.id.button_generate_report -> reportGenerateReportClicked()
                R.id.report_businesses_text -> reportBusinessesClicked()
                R.id.report_categories_text -> reportCategoriesClicked()
                R.id.report_end_date_text -> reportEndDateClicked()
                R.id.report_start_date_text -> reportStartDateClicked()
                R.id.report_type_text -> reportTypeClicked()
            }
        }

        findViewById<View>(R.id.report_type_text).setOnClickListener(reportsClickListener)
        findViewById<View>(R.id.report_businesses_text).setOnClickListener(reportsClickListener)
        findViewById<View>(R.id.report_start_date_text).setOnClickListener(reportsClickListener)
        findViewById<View>(R.id.report_end_date_text).setOnClickListener(reportsClickListener)
        findViewById<View>(R.id.report_categories_text).setOnClickListener(reportsClickListener)
        findViewById<View>(R.id.button_generate_report).setOnClickListener(reportsClickListener)
        findViewById<View>(R.id.button_previous_reports).setOnClickListener(reportsClickListener)
    }

    private fun previousReportsClicked() {
        container.goTo(PreviousReportsView::class.java)
    }

    private fun setPresenter(presenter: ReportsContract.Presenter) {
        this.presenter = presenter
    }

    /**
     * runOnUiThread runs the block immediately when already on the main thread and posts it
     * otherwise, so render can be called from any thread.
     */
    override fun render(state: ReportViewState) {
        (context as Activity).runOnUiThread {
            when (state) {
                is ReportFormState -> renderDisplay(state)
                is ReportViewStateError -> renderError(state)
                is ReportViewStateLoading -> showLoading()
                is ReportViewStateGeneratingReport -> generatingReport()
            }
        }
    }

    /**
     * Saves the base state under "super" and, when a presenter exists, its form state under
     * "formState", and onRestoreInstanceState reads the same keys.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        presenter?.run {
            bundle.putParcelable("formState", formState())
        }
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        val superInstance = bundle.getParcelable<Parcelable>("super")
        // The form state is restored only when the saved base state is present.
        superInstance?.run {
            super.onRestoreInstanceState(superInstance)
            val formState = bundle.getParcelable<Bundle?>("formState")
            formState?.let {
                presenter?.restoreFormState(formState)
            }
        }
    }

    private fun showLoading() {
        updateLoadingScreens(generating = false, loading = true)
    }

    private fun generatingReport() {
        updateLoadingScreens(generating = true, loading = false)
    }

    /**
     * All progress changes go through the debounced subject, so the views update up to 500 ms
     * after this call rather than immediately.
     */
    private fun updateLoadingScreens(generating: Boolean, loading: Boolean) {
        Timber.d("UPDATE LOADING SCREENS: $generating, $loading")
        TransitionManager.beginDelayedTransition(this)
        generatingSubj.onNext(generating to loading)
    }

    private fun renderError(state: ReportViewStateError) {
        updateLoadingScreens(generating = false, loading = false)
        Snackbar.make(this, state.messageResource, Snackbar.LENGTH_LONG).show()
    }

    private fun renderDisplay(state: ReportFormState) {
        updateLoadingScreens(generating = false, loading = false)

        // Any type value other than the two known ones falls back to the business label.
        val typeString = when (state.reportType) {
            ReportFormPresenter.ReportType.BUSINESS.value -> resources.getString(R.string.label_business)
            ReportFormPresenter.ReportType.PERSONAL.value -> resources.getString(R.string.label_personal)
            else -> resources.getString(R.string.label_business)
        }
        typeTextView.text = typeString

        // This is the same sentinel that reportBusinessesClicked sends when there is no presenter,
        // and it shows the all-businesses label, while any other id is looked up by name.
        val businessString = when (state.business) {
            -9223372036854775807L -> resources.getString(R.string.all_businesses)
            else -> getBusinessName(state)
        }

        // Only the counts are compared: with 12 stored categories, 12 selected shows the
        // all-categories label and 3 selected shows the format filled with 3.
        val categoriesString = when (state.categories.size) {
            categoriesStorage.items.size -> resources.getString(R.string.all_categories)
            else -> resources.getString(R.string.report_categories_format, state.categories.size)
        }

        businessesText.text = businessString
        categoriesText.text = categoriesString

        val startMillis = state.startDate
        val endMillis = state.endDate

        val startDate = Date(startMillis)
        val endDate = Date(endMillis)

        val startString = dateFormat.format(startDate)
        val endString = dateFormat.format(endDate)

        startText.text = startString
        endText.text = endString

        defaultEmailText.text = state.defaultEmail

        // Rows are reused by position: a missing row at this index is appended, and a row's text
        // is set only when it differs from the state.
        state.emails.forEachIndexed { index, emailString ->
            if (emailsLayout.childCount == index) {
                addEmailField(index)
            }

            val field = emailsLayout.getChildAt(index) as ReportFormEmailField

            if (field.email != emailString) {
                field.email = emailString
            }
        }

        // Keep one empty field at the end for entering another address
        if (emailsLayout.childCount == state.emails.size) {
            addEmailField(state.emails.size)
        }

        // For example, two emails with four rows leaves three after trimming: rows 0 and 1 are
        // filled and row 2 is empty. Removing only from the end keeps each row's captured index
        // equal to its position.
        while (emailsLayout.childCount > state.emails.size + 1) {
            emailsLayout.removeViewAt(emailsLayout.childCount - 1)
        }
    }

    /**
     * Returns an empty string when no stored business has the state's id.
     */
    private fun getBusinessName(state: ReportFormState): String {
        val businesses = BusinessRealmStorage(container.realm).items
        return businesses.find { it.id == state.business }?.name ?: ""
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed selections leave the form unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            Request.SELECT_CATEGORY_REQUEST -> onCategoryResult(data)
            Request.SELECT_BUSINESS_REQUEST -> onBusinessResult(data)
        }
    }

    private fun onCategoryResult(data: Intent?) {
        data?.run {
            // A result without the categories extra is ignored.
            val categories = getLongArrayExtra("com.brireto.SELECTED_CATEGORIES") ?: return
            presenter?.setCategories(categories)
        }
    }

    private fun onBusinessResult(data: Intent?) {
        data?.run {
            // A result without the business extra passes -1 to the presenter.
            val business = getLongExtra("com.brireto.EXTRA_SELECTED_BUSINESS", -1)
            presenter?.setBusiness(business)
        }
    }

    /**
     * Both listeners capture index, so each row reports edits and removal for its own position.
     * This holds because rows are only added or removed at the end.
     */
    private fun addEmailField(index: Int) {
        val field = LayoutInflater.from(context)
                .inflate(R.layout.report_email_field, emailsLayout, false) as ReportFormEmailField

        field.setOnTextChangedListener(object : Utils.TextWatcherAdapter() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                presenter?.setEmail(s.toString(), index)
            }
        })

        field.setOnRemoveEmailListener(index) {
            presenter?.removeEmail(index)
        }

        emailsLayout.addView(field)
    }

    private fun reportGenerateReportClicked() {
        presenter?.generateReport()
    }

    private fun reportCategoriesClicked() {
        val args = Bundle()
        // With no presenter an empty selection is sent.
        args.putLongArray("com.brireto.SELECTED_CATEGORIES", presenter?.getCategories()
                ?: LongArray(0))

        container.goTo(ReportsSelectCategoriesView::class.java, Request.SELECT_CATEGORY_REQUEST, args)
    }

    private fun reportEndDateClicked() {
        val dateListener = DatePicker.OnDateChangedListener { datePicker, i, i1, i2 ->
            calendar.set(i, i1, i2)
            presenter?.setEndDate(calendar.time)
        }

        // The picker opens on the date currently displayed, so it follows the last render. Before
        // the first render it opens on today.
        (dateFormat.parse(endText.text.toString(), ParsePosition(0)) ?: Date()).let {
            DatePickerDialogFragment.getInstance(dateListener, it).show((context as AppCompatActivity).supportFragmentManager, endPickerTag)
        }
    }

    private fun reportStartDateClicked() {
        val dateListener = DatePicker.OnDateChangedListener { datePicker, i, i1, i2 ->
            calendar.set(i, i1, i2)
            presenter?.setStartDate(calendar.time)
        }

        (dateFormat.parse(startText.text.toString(), ParsePosition(0)) ?: Date()).let {
            DatePickerDialogFragment.getInstance(dateListener, it).show((context as AppCompatActivity).supportFragmentManager, startPickerTag)
        }
    }

    private fun reportBusinessesClicked() {
        // With no presenter the all-businesses sentinel is sent, which renderDisplay shows as the
        // all-businesses label.
        val business = presenter?.getBusiness() ?: -9223372036854775807L

        val args = Bundle()
        args.putLong("com.brireto.EXTRA_SELECTED_BUSINESS", business)

        container.goTo(ReportsSelectBusinessesView::class.java, Request.SELECT_BUSINESS_REQUEST, args)
    }

    private fun reportTypeClicked() {
        presenter?.toggleType()
    }

    /**
     * Cleanup runs here again after onPause, and the progress subscription is disposed before
     * super so no debounced update reaches the views afterwards.
     */
    override fun onDestroy() {
        presenter?.cleanup()
        generatingDisposable?.dispose()
        super.onDestroy()
    }
}
