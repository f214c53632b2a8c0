// Stand-in for the accessors Kotlin Android Extensions generated for layout expense_form
// (read by ExpenseFormXml).
package kotlinx.android.synthetic.main.expense_form.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.brireto.FormListSelector
import com.brireto.R
import com.brireto.ui.CardButton
import com.brireto.ui.DateBlockView

/**
 * Each property declares a non-null type, so an id missing from the receiver's tree fails as soon
 * as it is read, whereas the generated accessors have platform types and hand back null.
 */
val View.businessButton: CardView get() = findViewById(R.id.businessButton)
val View.personalButton: CardView get() = findViewById(R.id.personalButton)
val View.purpose: EditText get() = findViewById(R.id.purpose)
val View.purposeIcon: CardView get() = findViewById(R.id.purposeIcon)
val View.dictateButton: CardView get() = findViewById(R.id.dictateButton)
val View.cancelButton: CardButton get() = findViewById(R.id.cancelButton)
val View.saveButton: CardButton get() = findViewById(R.id.saveButton)
val View.dateBlock: DateBlockView get() = findViewById(R.id.dateBlock)
val View.expenseValue: EditText get() = findViewById(R.id.expenseValue)
val View.receipt: ImageView get() = findViewById(R.id.receipt)
val View.categorySelector: FormListSelector get() = findViewById(R.id.categorySelector)
val View.businessSelector: FormListSelector get() = findViewById(R.id.businessSelector)
val View.clientSelector: FormListSelector get() = findViewById(R.id.clientSelector)
val View.vendorSelector: FormListSelector get() = findViewById(R.id.vendorSelector)
val View.hst_text: EditText get() = findViewById(R.id.hst_text)
val View.gst_text: EditText get() = findViewById(R.id.gst_text)
val View.pst_text: EditText get() = findViewById(R.id.pst_text)
val View.mealEntertainmentLayout: LinearLayout get() = findViewById(R.id.mealEntertainmentLayout)
val View.canada_charges: LinearLayout get() = findViewById(R.id.canada_charges)
val View.businessNameDescription: TextView get() = findViewById(R.id.businessNameDescription)
val View.categoryName: TextView get() = findViewById(R.id.categoryName)
