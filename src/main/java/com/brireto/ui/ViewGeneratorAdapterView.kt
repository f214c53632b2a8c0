/*
 * Hosts a ViewGenerator inside a contained view and adapts the container's lifecycle, activity
 * results and permission callbacks to the ActivityAccess interface that the generator expects. On
 * construction it takes the int stored under KEY in the arguments, looks up a generator in the
 * shared attachments table with it, and adds the generated view. The lifecycle overrides push Unit
 * into the matching subjects of one ContainerActivityAccess instance. Result and permission
 * callbacks are stored by request code and removed after they run. ContainerVC is a separate
 * generator that shows a stack of generators, with a back button, title and action row driven by
 * the stack's top item.
 */
package com.brireto.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.SparseArrayCompat
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.observables.binding.bindStack
import com.beltemex.butterfly.observables.onChangeNN
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.widget.SwapView
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.misc.inflate
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class ViewGeneratorAdapterView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {

    companion object {
        const val KEY = "key"
        /**
         * Activity-result callbacks keyed by request code. Because they live in the companion,
         * every instance shares them, and onResult removes an entry after running it, so a second
         * result with the same code finds nothing.
         */
        val returns = SparseArrayCompat<(Int, Intent?) -> Unit>()
        // Generators to show, looked up by the int stored under KEY in the arguments
        val attachments = SparseArrayCompat<ViewGenerator>()
    }

    /**
     * Next permission request code. It starts at 0 and grows by one per request, so the first two
     * requests from an instance get codes 0 and 1.
     */
    var currentPermissionRequestCode = 0
    /**
     * Permission callbacks for this instance, keyed by those codes.
     */
    val requestReturns = SparseArrayCompat<(Map<String, Int>) -> Unit>()

    inner class ContainerActivityAccess : ActivityAccess {
        // BehaviorSubject replays its latest value to new subscribers, so a subscriber that
        // attaches after an event still receives the last one.
        override val onActivityResult: Subject<Triple<Int, Int, Intent?>> = BehaviorSubject.create<Triple<Int, Int, Intent?>>()
        override val onDestroy: Subject<Unit> = BehaviorSubject.create<Unit>()
        override val onLowMemory: Subject<Unit> = BehaviorSubject.create<Unit>()
        override val onNewIntent: Subject<Intent> = BehaviorSubject.create<Intent>()
        override val onPause: Subject<Unit> = BehaviorSubject.create<Unit>()
        override val onResume: Subject<Unit> = BehaviorSubject.create<Unit>()
        override val onSaveInstanceState: Subject<Bundle> = BehaviorSubject.create<Bundle>()
        // Always null, so no saved state is handed to the generator.
        override val savedInstanceState: Bundle? get() = null
        override val activity: Activity? get() = this@ViewGeneratorAdapterView.container.containerActivity
        override val context: Context get() = this@ViewGeneratorAdapterView.container.containerActivity
        override fun performBackPress() {
            activity?.onBackPressed()
        }

        // The caller chooses the code, which is stored and returned unchanged. Registering the
        // same code again replaces the earlier callback.
        override fun prepareOnResult(presetCode: Int, onResult: (Int, Intent?) -> Unit): Int {
            returns.put(presetCode, onResult)
            return presetCode
        }

        // Reduces the result map to whether this one permission was granted. A missing entry
        // compares as null to PERMISSION_GRANTED and yields false.
        override fun requestPermission(permission: String, onResult: (Boolean) -> Unit) {
            val code = currentPermissionRequestCode
            currentPermissionRequestCode++
            requestReturns.put(code) {
                onResult(it[permission] == PackageManager.PERMISSION_GRANTED)
            }
            container.requestPermission(code, permission)
        }

        override fun requestPermissions(permission: Array<String>, onResult: (Map<String, Int>) -> Unit) {
            val code = currentPermissionRequestCode
            currentPermissionRequestCode++
            requestReturns.put(code) {
                onResult(it)
            }
            container.requestPermissions(code, permission)
        }
    }

    val dependency = ContainerActivityAccess()

    init {
        // The !! throws if no generator is stored under that key, so attachments must be filled
        // before this view is constructed.
        val generator = attachments[arguments.getInt(KEY)]!!
        addView(generator.generate(dependency))
    }

    override fun onPause() {
        super.onPause()
        dependency.onPause.onNext(Unit)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        dependency.onResume.onNext(Unit)
    }

    override fun onDestroy() {
        // Subscribers are notified before super runs here, whereas onPause and onResume notify
        // after super.
        dependency.onDestroy.onNext(Unit)
        super.onDestroy()
    }

    override fun onLowMemory() {
        dependency.onLowMemory.onNext(Unit)
        super.onLowMemory()
    }

    override fun onBackPressed() {

    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        dependency.onActivityResult.onNext(Triple(requestCode, resultCode, data))
        // Every result reaches onActivityResult subscribers, even when no callback was registered
        // for its code.
        returns[requestCode]?.invoke(resultCode, data)
        returns.remove(requestCode)
    }

    override fun onRequestPermissionsResult(code: Int, results: Map<String, Int>) {
        // Codes with no stored callback are ignored.
        requestReturns[code]?.invoke(results)
        requestReturns.remove(code)
    }

    override fun setResult(resultCode: Int, data: Intent?) {
        super.setResult(resultCode, data)
    }

    override fun finish() {
        super.finish()
    }

    class ContainerVC(val stack: ObservableStack<ViewGenerator>) : ViewGenerator() {
        override fun generate(dependency: ActivityAccess): View {
            val root = dependency.context.inflate<View>(R.layout.container_view)
            val backButton = root.findViewById<Button>(com.beltemex.butterfly.maps.R.id.back)
            // Each subscription in generate is ended by until(...removed) once its view is
            // removed, so the stack does not keep updating detached views.
            stack.onChangeNN.subscribe { list ->
                val hasTitle = list.lastOrNull() as? HasTitle
                // Uses the label_back string when the top item is not HasTitle, the stack is
                // empty, or the custom name is null.
                backButton.text = hasTitle?.getCustomBackButtonName(backButton.resources)
                        ?: backButton.resources.getString(R.string.label_back)
            }.until(backButton.removed)

            backButton.setOnClickListener { stack.pop() }

            val titleView = root.findViewById<TextView>(com.facebook.R.id.title)
            stack.onChangeNN.subscribe { list ->
                val hasTitle = list.lastOrNull() as? HasTitle
                // Shows an empty title when the stack is empty or the top item supplies none.
                titleView.text = hasTitle?.getTitle(titleView.resources) ?: ""
            }.until(titleView.removed)

            val containerLayout = root.findViewById<FrameLayout>(R.id.container)
            val swapView = SwapView(containerLayout.context)
            // The swap view shows the stack's generators using the same ActivityAccess that this
            // generator received.
            swapView.bindStack(dependency, stack)
            containerLayout.addView(swapView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            val actionsLayout = root.findViewById<LinearLayout>(com.facebook.R.id.actions)
            stack.onChangeNN.subscribe {
                // Old actions are cleared first so that only the current top item's actions remain
                // after each stack change.
                actionsLayout.removeAllViews()
                (it.lastOrNull() as? HasActions)?.setupActions(actionsLayout)
            }.until(actionsLayout.removed)

            return root
        }
    }

}
