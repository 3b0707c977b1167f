package com.galritro.apac.common.login

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.login.repo.TNUserRepo
import com.galritro.apac.common.login.ui.tnlogin.TNLoginFragment
import com.galritro.apac.common.login.ui.tnlogin.TNNewDriverFragment
import com.galritro.apac.common.login.ui.tnlogin.TNVehicleSelectionFragment
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.user.User
import kotlinx.android.synthetic.main.tnlogin_activity.*
import java.util.Date

/**
 * Driver login: with nobody logged in it lists the drivers on the device (most recent first) to
 * log in with a password, or adds a new driver; with a driver logged in it selects the vehicle.
 * The button under the screen runs the shown fragment's action.
 */
class TNLoginActivity : AppCompatActivity() {
    private lateinit var viewModel: TNLoginViewModel
    private lateinit var accountManager: AccountManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tnlogin_activity)
        viewModel = ViewModelProvider(this).get(TNLoginViewModel::class.java)
        accountManager = AccountManager.get(this)

        // Each account's lastLoginTime is read from its "user.data" JSON, so the driver who logged
        // in last comes first.
        viewModel.recentAccounts.value = accountManager.getAccountsByType(ACCOUNT_TYPE)
            .sortedByDescending { TNUserManager.getUserFromJSON(accountManager.getUserData(it, "user.data")).lastLoginTime }
            .toMutableList()
        // Every change to the list rebuilds the adapter, so rows follow the list's order.
        viewModel.recentAccounts.observe(this, Observer { accounts ->
            recentDriversList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, accounts.map { it.name })
        })
        // The row position indexes the same list the adapter was built from, so it picks the
        // account shown in that row.
        recentDriversList.setOnItemClickListener { _, _, position, _ ->
            viewModel.selectedAccount = viewModel.recentAccounts.value!![position]
            showFragment(TNLoginFragment.newInstance(), true)
        }
        newDriverBtn.setOnClickListener { showFragment(TNNewDriverFragment.newInstance(), true) }
        // Acts on whatever fragment is in the container. With none shown nothing happens, and the
        // button is hidden then anyway.
        actionBtn.setOnClickListener {
            when (val fragment = currentFragment()) {
                is TNLoginFragment -> fragment.performLogin()
                is TNNewDriverFragment -> fragment.createNewDriver()
                is TNVehicleSelectionFragment -> fragment.showVehicleSelectionConfirmDialog()
            }
        }
        // A back press pops a fragment without going through showFragment, so the views are
        // refreshed here as well.
        supportFragmentManager.addOnBackStackChangedListener { updateViews() }

        // Only on a fresh start, because after recreation the fragment manager restores the shown
        // fragment itself. Vehicle selection is not put on the back stack, so back leaves the
        // activity rather than showing the driver list.
        if (savedInstanceState == null && TNUserManager.getLoggedInUser(this) != null) {
            showFragment(TNVehicleSelectionFragment.newInstance(), false)
        } else {
            updateViews()
        }
    }

    private fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.loginFragmentContainer)

    private fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.loginFragmentContainer, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
        // commit() is asynchronous. Running it now lets updateViews find the new fragment in the
        // container.
        supportFragmentManager.executePendingTransactions()
        updateViews()
    }

    /** The driver list shows while no fragment does; the action button names the fragment's action. */
    private fun updateViews() {
        val fragment = currentFragment()
        recentDriversList.visibility = if (fragment == null) View.VISIBLE else View.GONE
        newDriverBtn.visibility = recentDriversList.visibility
        loginFragmentContainer.visibility = if (fragment == null) View.GONE else View.VISIBLE
        actionBtn.visibility = loginFragmentContainer.visibility
        when (fragment) {
            is TNLoginFragment -> actionBtn.setText(R.string.log_in)
            is TNNewDriverFragment -> actionBtn.setText(R.string.add_driver)
            is TNVehicleSelectionFragment -> actionBtn.setText(R.string.select_vehicle)
        }
    }

    /**
     * Marks the selected account's driver logged in (now), sends LogonDriver and closes, handing
     * the account and its [password] back to the caller.
     */
    fun loginAndClose(password: String) {
        // Set by the list click before the login fragment is shown; throws if no driver was
        // picked.
        val account = viewModel.selectedAccount!!
        val user = TNUserManager.getUserFromJSON(accountManager.getUserData(account, "user.data"))
        user.loggedIn = true
        // Stamped with now, so this driver sorts first the next time the list is built.
        user.lastLoginTime = Date()
        accountManager.setUserData(account, "user.data", TNUserManager.getJSONFromUser(user))
        // A null vehicle id sends the selected vehicle's id.
        sendLogonEvent(user, null, true, "driver")
        setResult(RESULT_OK, Intent()
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            .putExtra(AccountManager.KEY_PASSWORD, password))
        finish()
    }

    /**
     * Sends a LogonDriver record for [vehicleId], by default the selected vehicle; [broadcast] also
     * tells the other apps that [user] logged in.
     */
    fun sendLogonEvent(user: User, vehicleId: Long?, broadcast: Boolean, trigger: String, declaredOdometer: Double? = null) {
        // With no id given and no selected vehicle, the record goes out with a null vehicle id.
        TNUserRepo().sendEvent(this, user, "LogonDriver", vehicleId ?: TNUserManager.getSelectedVehicle(this)?.id, trigger, declaredOdometer)
        if (broadcast) {
            sendBroadcast(Intent("com.galritro.user.logged.in").putExtra("com.galritro.user.id", user.id))
        }
    }

    /**
     * Sends a LogoffDriver record for [vehicleId], by default the selected vehicle; [broadcast] also
     * tells the other apps that [user] logged out.
     */
    fun sendLogoutEvent(user: User, vehicleId: Long?, broadcast: Boolean, trigger: String, declaredOdometer: Double? = null) {
        TNUserRepo().sendEvent(this, user, "LogoffDriver", vehicleId ?: TNUserManager.getSelectedVehicle(this)?.id, trigger, declaredOdometer)
        if (broadcast) {
            sendBroadcast(Intent("com.galritro.user.logged.out").putExtra("com.galritro.user.id", user.id))
        }
    }

    /** The vehicle was selected or deselected: the login is done. */
    fun vehicleSelected() {
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        /**
         * Only accounts of this type are listed as drivers.
         */
        private const val ACCOUNT_TYPE = "com.tnau.auth"
    }
}
