/*
 * Builds the business-info tutorial screen, where the user picks USA or Canada and names a
 * business and a vehicle. The choice lives in the country property; selectUsa and selectCanada set
 * it and keep the two views' selected states exclusive. USA is preselected on each generate. The
 * next handler checks country, business and vehicle in that order and stops with a toast at the
 * first missing one. It then writes units and names in one Realm transaction, marks each changed
 * record FLAG_DIRTY, plays a sound and pushes the trip-tracking screen. The realm is closed on
 * every path.
 */
package com.brireto.login.tutorial2

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.realm.Business
import com.brireto.realm.Constants
import com.brireto.realm.Variables
import com.brireto.realm.Vehicle

class IntroBusinessSubview(
    val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>
) : ViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        val v = LayoutInflater.from(dependency.context).inflate(R.layout.intro_business_info, null)

        //Storing
        val usa = v.findViewById<View>(R.id.usa)
        val canada = v.findViewById<View>(R.id.canada)
        val businessName = v.findViewById<EditText>(R.id.business_name)
        val vehicleName = v.findViewById<EditText>(R.id.vehicle_name)
        val next = v.findViewById<View>(R.id.next_button)

        //Behavior
        selectUsa(usa, canada)
        usa.setOnClickListener { selectUsa(usa, canada) }
        canada.setOnClickListener { selectCanada(usa, canada)}
        next.setOnClickListener {
            // A mutable property cannot be smart-cast, so this local copy lets the code below use
            // country.distanceUnit without a null assertion.
            val country = country
            if(country == null){
                Toast.makeText(v.context, R.string.country_unselected, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Null or whitespace-only text is rejected. The run block returns from the click
            // lambda, so the elvis never yields a value. Kept text is not trimmed, so " Acme " is
            // saved with its spaces.
            val business = businessName.text?.toString()?.takeUnless { it.isBlank() } ?: run {
                Toast.makeText(v.context, R.string.business_field_blank, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val vehicle = vehicleName.text?.toString()?.takeUnless { it.isBlank() } ?: run {
                Toast.makeText(v.context, R.string.vehicle_field_blank, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val realm = BriretoApplication.getRealm(v.context)
            try {
                realm.beginTransaction()
                val variables = Variables.getLive(realm)
                // For example, choosing Canada stores "km" and "CAD".
                variables.distance_unit = country.distanceUnit
                variables.cash_unit = country.cashUnit
                variables.flags = Constants.FLAG_DIRTY

                // When no Business record exists, the name is silently not saved, yet the commit
                // and navigation still go ahead; the same holds for Vehicle below.
                val defaultBusiness = realm.where(Business::class.java).findFirst()
                if(defaultBusiness != null){
                    defaultBusiness.name = business
                    defaultBusiness.flags = Constants.FLAG_DIRTY
                }

                val defaultVehicle = realm.where(Vehicle::class.java).findFirst()
                if(defaultVehicle != null){
                    defaultVehicle.name = vehicle
                    defaultVehicle.flags = Constants.FLAG_DIRTY
                }
                realm.commitTransaction()
                // The sound and the next screen are started after the commit.
                next.play(R.raw.hover)
                stack.push(IntroSetTripTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
            } catch (e: Exception) {
                // An exception from play or push arrives after the commit, with no transaction
                // open. Realm only allows cancelTransaction inside a transaction, hence the check.
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                Toast.makeText(v.context, R.string.error, Toast.LENGTH_LONG).show()
            } finally {
                // Any transaction opened above has been committed or cancelled before the
                // realm is closed.
                if (!realm.isClosed) {
                    realm.close()
                }
            }
        }

        return v
    }

    /**
     * Maps each selectable country to the cash and distance unit codes written into Variables.
     */
    enum class Country(val cashUnit: String, val distanceUnit: String){
        USA("USD", "mi"), CANADA("CAD", "km")
    }

    var country: Country? = null

    internal fun selectUsa(usa: View, canada: View){
        usa.isSelected = true
        canada.isSelected = false
        country = Country.USA
    }

    internal fun selectCanada(usa: View, canada: View){
        usa.isSelected = false
        canada.isSelected = true
        country = Country.CANADA
    }
}
