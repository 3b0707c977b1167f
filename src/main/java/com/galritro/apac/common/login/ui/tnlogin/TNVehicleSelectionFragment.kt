/*
 * Lets a logged-in user of the login activity pick, change or clear their current vehicle.
 * onActivityCreated loads the stored vehicles into VehicleAdapter for the regoTxt autocomplete
 * field. Typing three or more non-blank characters asks the activity-scoped TNLoginViewModel for
 * matches, and a non-empty result replaces the list and re-filters the dropdown. Selecting or
 * deselecting goes through a confirmation dialog, which asks for odometer readings when the stored
 * sentinel mode is "EDL". It then sends a logout event, updates the stored vehicle, broadcasts the
 * change, sends a logon event and calls back into TNLoginActivity.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showCustomViewDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.ui.showToast
import com.galritro.apac.common.utils.SharedPrefUtil
import com.galritro.apac.common.vehicle.Vehicle

import kotlinx.android.synthetic.main.dialog_edl_vehicle_confirm.view.*
import kotlinx.android.synthetic.main.tnvehicle_fragment.*
import kotlinx.android.synthetic.main.vehicle_dropdown.view.*

import org.jetbrains.anko.doAsync

import timber.log.Timber

class TNVehicleSelectionFragment : Fragment() {
    private lateinit var accountManager: AccountManager
    /**
     * Source list for the adapter and for matching typed text to a vehicle. Each update swaps in a
     * new list rather than changing this one.
     */
    private var vehicles: ArrayList<Vehicle> = ArrayList()
    lateinit var adapter: VehicleAdapter
    /**
     * Volatile because doAsync writes these three fields on a background thread while
     * startObservingLookup reads them on the main thread.
     */
    @Volatile
    private var region: String? = null
    @Volatile
    private var apiKey: String? = null
    @Volatile
    private var env: String? = null
    private lateinit var utils: Utils
    private var parentView: View? = null

    companion object {
        fun newInstance(): TNVehicleSelectionFragment {
            return TNVehicleSelectionFragment()
        }
    }

    private lateinit var viewModel: TNLoginViewModel

    /**
     * The 200 ms delay lets the fragment's view exist before hideKeyboard reads its window token.
     * The isAdded check skips the call if the fragment was detached during the delay, since
     * hideKeyboard dereferences activity!!.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        Handler().postDelayed({
            if (isAdded) hideKeyboard()
        }, 200)
    }

    fun hideKeyboard() {
        val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.rootView?.windowToken, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parentView = inflater.inflate(R.layout.tnvehicle_fragment, container, false)
        return parentView
    }

    /**
     * The ViewModel is taken from the activity, so other fragments of the same activity share the
     * same TNLoginViewModel instance.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        accountManager = AccountManager.get(activity)
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)
        utils = Utils(activity!!)
        // The null checks mean values already loaded on this fragment instance are not fetched
        // again if onActivityCreated runs a second time.
        doAsync {
            if (env == null) {
                env = utils.environment()
            }

            if (region == null) {
                region = TNUserManager.getRegion(activity!!)
            }

            if (apiKey == null) {
                // Stays null if no company key is stored.
                apiKey = utils.companyKey()
            }
        }
        // With no stored vehicles, the list stays empty and the dropdown only fills after a
        // backend lookup returns data.
        TNUserManager.getStoredVehicles(activity!!)?.let {
            vehicles = ArrayList(it)
        }
        adapter = VehicleAdapter(
            activity!!,
            R.layout.vehicle_dropdown,
            vehicles)
        // Choosing a suggestion only hides the keyboard; the selection itself is confirmed later
        // through showVehicleSelectionConfirmDialog.
        regoTxt.getAutoCompleteInputView().onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            hideKeyboardFrom(activity!!)
        }
        regoTxt.getAutoCompleteInputView().setAdapter(adapter)
        // A threshold of 1 makes the dropdown filter from the first typed character, while backend
        // lookups wait for three.
        regoTxt.getAutoCompleteInputView().threshold = 1

        // Returning true consumes every editor action, so only Done does anything here, and other
        // actions get no default handling.
        regoTxt.getAutoCompleteInputView().setOnEditorActionListener { v, actionId, event ->
            when (actionId){
                EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboardFrom(activity!!)
                }
            }
            true
        }

        regoTxt.getAutoCompleteInputView().addTextChangedListener(object: TextWatcher {

            // The trimmed length must exceed 2. For example, "ab " trims to 2 characters and sends
            // no request, while "abc" sends one. Every further edit at that length sends another
            // request.
            override fun afterTextChanged(editable: Editable?) {
                editable?.trim()?.let {
                    if (it.length > 2) {
                        startObservingLookup(it.toString())
                    }
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        deselectVehicleBtn.setOnClickListener {
            showDeselectVehicleConfirmDialog()
        }

        showSelectedVehicle()
    }

    private fun hideKeyboardFrom(context: Context) {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.rootView?.windowToken, 0)
    }

    /**
     * Name and registration are compared case-insensitively, but the display text is compared with
     * the typed text as is.
     */
    private fun isPresentInLocalList(partialText: String?): Boolean {
        if (vehicles.any { it.name!!.toLowerCase().contains(partialText!!.toLowerCase()) || it.registration!!.toLowerCase().contains(partialText!!.toLowerCase()) || Utils.getVehicleDisplayText(it).contains(partialText!!)}) {
            Timber.d("Vehicle found in local list")
            return true
        }
        Timber.d("Vehicle NOT found in local list")
        return false
    }

    private fun startObservingLookup(partialText: String) {
        Timber.d("Requesting vehicles from backend")
        // Shows the field's progress indicator until the response arrives, at which point the
        // observer hides it.
        regoTxt.setProgressBarVisibility(true, false)
        // apiKey, env and region are filled on a background thread in onActivityCreated; if typing
        // reaches three characters before that finishes, they are read here. Each call registers a
        // new observer tied to this fragment's lifecycle.
        viewModel.lookupVehicles(partialText, apiKey ?: utils.companyKey().orEmpty(), env ?: utils.environment(),
            region ?: TNUserManager.getRegion(activity!!), utils.deviceImei()).observe(this@TNVehicleSelectionFragment, Observer<ApiResponse> { response ->
            regoTxt.setProgressBarVisibility(false)

            // The response object is cast to a vehicle list without a check. A null or empty
            // result leaves the current list and dropdown unchanged.
            response.responseObject?.let {
                if ((it as List<Vehicle>).isNotEmpty()) {
                    // A new list replaces vehicles, so a filter still running on the old one is
                    // not disturbed; updateVehicles then re-runs the filter against the current
                    // text so the dropdown reflects the new data.
                    vehicles = ArrayList(it)
                    adapter.updateVehicles(vehicles, regoTxt.text.toString())
                }
            }
        })
    }

    /**
     * In EDL mode, the custom dialog hides the new-odometer field, so only the current vehicle's
     * reading can be asked for. Otherwise, a plain confirmation deselects with no reading.
     */
    private fun showDeselectVehicleConfirmDialog() {
        if (getSentinelMode() == "EDL") {
            val customView = LayoutInflater.from(activity).inflate(R.layout.dialog_edl_vehicle_confirm, null)
            customView.newOdo.visibility = View.GONE
            val dialog = showCustomViewDialog(activity!!, getString(R.string.confirmation), customView)
            val selectedVehicle = TNUserManager.getSelectedVehicle(activity!!)
            if (selectedVehicle != null) {
                customView.oldOdo.setTitle(getString(R.string.vehicle_odo, Utils.getVehicleDisplayText(selectedVehicle)))
            }
            dialog.findViewById<TextView>(R.id.confirmMsgTxt).text =  resources.getString(R.string.vehicle_deselect_confirm_msg)
            dialog.findViewById<Button>(R.id.customOkBtn).setOnClickListener {
                var canProceedWithSelection = true
                // A blank reading marks the field, shows the incomplete-data message and keeps the
                // dialog open.
                if (dialog.findViewById<CustomInputText>(R.id.oldOdo).text.isNullOrBlank()) {
                    dialog.findViewById<CustomInputText>(R.id.oldOdo).setShowValidationError()
                    canProceedWithSelection = false
                }

                if (canProceedWithSelection) {
                    // The reading is parsed only if the old-odometer field is visible in the
                    // inflated layout; otherwise null is sent.
                    deselectVehicle(if (dialog.findViewById<CustomInputText>(R.id.oldOdo).visibility == View.VISIBLE) {
                        dialog.findViewById<CustomInputText>(R.id.oldOdo).text?.toDouble()
                    } else {
                        null
                    })
                    dialog.cancel()
                    hideKeyboardFrom(activity!!)
                } else {
                    showMsgDialog(activity!!,
                        getString(R.string.incomplete_data_header),
                        getString(R.string.incomplete_data_mdg))
                }
            }
            dialog.show()
        } else {
            showConfirmDialog(activity!!,
                null,
                resources.getString(R.string.vehicle_deselect_confirm_msg),
                null,
                null,
                null,
                Runnable {
                    deselectVehicle(null)
                }
            )
        }
    }

    /**
     * The logout event goes out while the vehicle is still stored, with the old reading. The logon
     * event after the reset carries no odometer value.
     */
    private fun deselectVehicle(oldOdo: Double?) {


        TNUserManager.getLoggedInUser(activity!!)?.let { user ->
            (activity as TNLoginActivity).sendLogoutEvent(user, null, false,"changeover", oldOdo)
        }

        TNUserManager.resetSelectedVehicle(activity!!)
        // Announces the vehicle change to any receiver registered for this action, with the info
        // extra naming the kind of update.
        val broadCastIntent = Intent("com.galritro.action")
        broadCastIntent.putExtra("com.galritro.action.info", "com.galritro.action.vehicle.updated")
        activity!!.sendBroadcast(broadCastIntent)
        // Refreshes the deselect button, which is hidden now that no vehicle is stored.
        showSelectedVehicle()
        TNUserManager.getLoggedInUser(activity!!)?.let { user ->
            (activity as TNLoginActivity).sendLogonEvent(user, null, false, "changeover")
        }
        showToast(activity!!, resources.getString(R.string.vehicle_deselected))
        (activity as TNLoginActivity).vehicleSelected()
    }

    /**
     * Called from outside this fragment to confirm the typed vehicle. singleOrNull yields null
     * when no vehicle's display text equals the field text, and also when two or more do. Either
     * case shows the invalid-vehicle message.
     */
    fun showVehicleSelectionConfirmDialog() {
        val newVehicle = vehicles.singleOrNull { Utils.getVehicleDisplayText(it) == regoTxt.text }
        if (newVehicle != null) {
            val selectedVehicle = TNUserManager.getSelectedVehicle(activity!!)
            // Choosing the vehicle that is already stored, compared by id, shows a message and
            // stops without any events.
            if (selectedVehicle != null && selectedVehicle.id == newVehicle.id) {
                showMsgDialog(activity!!,
                    resources.getString(R.string.invalid_vehicle),
                    resources.getString(R.string.already_selected_vehicle_msg))
                return
            }
            if (getSentinelMode() == "EDL") {
                val customView = LayoutInflater.from(activity).inflate(R.layout.dialog_edl_vehicle_confirm, null)
                // The old reading is asked for only when a vehicle is currently stored. For
                // example, on a first selection only the new-odometer field is shown and required,
                // and oldOdo is passed as null.
                if (selectedVehicle != null) {
                    customView.oldOdo.visibility = View.VISIBLE
                    customView.oldOdo.setTitle(resources.getString(R.string.vehicle_odo, Utils.getVehicleDisplayText(selectedVehicle)))
                } else {
                    customView.oldOdo.visibility = View.GONE
                }
                customView.newOdo.setTitle(resources.getString(R.string.vehicle_odo, Utils.getVehicleDisplayText(newVehicle)))
                val dialog = showCustomViewDialog(activity!!, resources.getString(R.string.confirmation), customView)
                dialog.findViewById<TextView>(R.id.confirmMsgTxt).text = resources.getString(R.string.vehicle_confirm_msg, Utils.getVehicleDisplayText(newVehicle))
                dialog.findViewById<Button>(R.id.customOkBtn).setOnClickListener {
                    var canProceedWithSelection = true
                    // Only visible fields are validated, so a hidden old-odometer field never
                    // blocks confirmation.
                    if (dialog.findViewById<CustomInputText>(R.id.oldOdo).visibility == View.VISIBLE) {
                        if (dialog.findViewById<CustomInputText>(R.id.oldOdo).text.isNullOrBlank()) {
                            dialog.findViewById<CustomInputText>(R.id.oldOdo).setShowValidationError()
                            canProceedWithSelection = false
                        }
                    }
                    if (dialog.findViewById<CustomInputText>(R.id.newOdo).visibility == View.VISIBLE) {
                        if (dialog.findViewById<CustomInputText>(R.id.newOdo).text.isNullOrBlank()) {
                            dialog.findViewById<CustomInputText>(R.id.newOdo).setShowValidationError()
                            canProceedWithSelection = false
                        }
                    }

                    if (canProceedWithSelection) {
                        performVehicleSelection(
                            newVehicle,
                            if (dialog.findViewById<CustomInputText>(R.id.oldOdo).visibility == View.VISIBLE) {
                                dialog.findViewById<CustomInputText>(R.id.oldOdo).text?.toDouble()
                            } else {
                                null
                            },
                            if (dialog.findViewById<CustomInputText>(R.id.newOdo).visibility == View.VISIBLE) {
                                dialog.findViewById<CustomInputText>(R.id.newOdo).text?.toDouble()
                            } else {
                                null
                            })
                        dialog.cancel()
                        hideKeyboardFrom(activity!!)
                    } else {
                        showMsgDialog(activity!!,
                            resources.getString(R.string.incomplete_data_header),
                            resources.getString(R.string.incomplete_data_mdg))
                    }
                }
                dialog.show()
            } else {
                // Outside EDL mode, the selection goes ahead with both readings null.
                showConfirmDialog(activity!!,
                    null,
                    resources.getString(R.string.vehicle_confirm_msg, Utils.getVehicleDisplayText(newVehicle)),
                    null,
                    null,
                    null,
                    Runnable {
                        performVehicleSelection(newVehicle, null, null)
                    }
                )
            }
        } else {
            showMsgDialog(activity!!,
                resources.getString(R.string.invalid_vehicle),
                resources.getString(R.string.invalid_vehicle_msg))
        }
    }

    /**
     * Order of steps: logout event with the old reading, store the new vehicle, refresh the
     * button, broadcast, toast, logon event with the new reading, then notify the activity. The
     * logout event is sent whenever a user is logged in, even if no vehicle was stored before.
     */
    private fun performVehicleSelection(newVehicle: Vehicle, oldOdo: Double?, newOdo: Double?) {
        TNUserManager.getLoggedInUser(activity!!)?.let { user ->
            (activity as TNLoginActivity).sendLogoutEvent(user, null, false,"changeover", oldOdo)
        }
        TNUserManager.setSelectedVehicle(activity!!, newVehicle)
        showSelectedVehicle()
        val broadCastIntent = Intent("com.galritro.action")
        broadCastIntent.putExtra("com.galritro.action.info", "com.galritro.action.vehicle.updated")
        activity!!.sendBroadcast(broadCastIntent)
        showToast(activity!!, resources.getString(R.string.vehicle_selected))
        TNUserManager.getLoggedInUser(activity!!)?.let { user ->
            (activity as TNLoginActivity).sendLogonEvent(user, null, false, "changeover", newOdo)
        }
        (activity as TNLoginActivity).vehicleSelected()
    }

    /**
     * Read from shared preferences on each call, so a changed mode applies to the next dialog.
     */
    private fun getSentinelMode(): String? {
        return SharedPrefUtil(activity!!).getSentinelMode()
    }

    private fun showSelectedVehicle() {
        // The button is hidden first and shown again only when a vehicle is stored.
        deselectVehicleBtn.visibility = View.GONE
        TNUserManager.getSelectedVehicle(activity!!)?.let { vehicle ->
            currentVehicleText.text = Utils.getVehicleDisplayText(vehicle)
            deselectVehicleBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps two lists: allVehicles is the full source and mVehicles is the filtered subset that
     * getCount, getItem, getItemId and getView read. Both start as the same list, so everything
     * shows until the first filter runs.
     */
    inner class VehicleAdapter(context: Context, private val layoutResource: Int, private var allVehicles: List<Vehicle>) : ArrayAdapter<Vehicle>(context, layoutResource, allVehicles), Filterable {
        private var mVehicles: List<Vehicle> = allVehicles

        /**
         * Only the source is replaced here. mVehicles changes later, when the filter publishes its
         * results on the main thread.
         */
        fun updateVehicles(newData: List<Vehicle>, filterText: String) {
            allVehicles = newData
            filter.filter(filterText)
        }

        override fun getCount(): Int {
            return mVehicles.size
        }

        override fun getItem(position: Int): Vehicle {
            return mVehicles[position]
        }

        /**
         * Uses the vehicle's own id, so ids stay tied to vehicles as the filtered subset changes.
         */
        override fun getItemId(position: Int): Long {
            return mVehicles[position].id
        }

        @SuppressLint("InflateParams")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false)
            }

            convertView?.vehicleNameText?.text = mVehicles[position].name
            convertView?.vehicleRegoText?.text = mVehicles[position].registration

            return convertView!!
        }

        /**
         * A new Filter is built on every call. Android's Filter runs performFiltering on a worker
         * thread and publishResults on the main thread.
         */
        override fun getFilter(): Filter {

            // Narrows allVehicles down to the entries whose name or registration contains the typed text
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val results = FilterResults()
                    val query = constraint?.toString()?.toLowerCase()
                    // A null or empty query returns the full list. Otherwise both sides are
                    // lowercased: "ab" matches a vehicle named "Cab 7", and a null name or
                    // registration simply doesn't match on that field.
                    val filtered = if (query == null || query.isEmpty()) {
                        allVehicles
                    } else {
                        allVehicles.filter {
                            it.name?.toLowerCase()?.contains(query) == true ||
                                it.registration?.toLowerCase()?.contains(query) == true
                        }
                    }
                    results.values = filtered
                    results.count = filtered.size
                    return results
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // If the results or their values are missing, or aren't a list, the full
                    // source list is shown instead.
                    mVehicles = results?.values as? List<Vehicle> ?: allVehicles
                    notifyDataSetChanged()
                }
            }
        }
    }
}
