package com.galritro.apac.common.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.galritro.apac.common.db.CommonDatabase

/**
 * Observes whether [serviceCode] (and [subServiceCode], a service inside it, when given) is
 * enabled in the [country] environment and runs [enabled] or [disabled] on each change. A service
 * with no stored state counts as enabled.
 */
fun observeIsServiceEnabled(
    owner: LifecycleOwner,
    db: CommonDatabase,
    country: String,
    serviceCode: String,
    subServiceCode: String?,
    enabled: () -> Unit,
    disabled: () -> Unit
) {
    // A null sub-service code is dropped. all() is true for an empty list, so services with no
    // stored state count as enabled.
    db.serviceStateDao().observe(country, listOfNotNull(serviceCode, subServiceCode)).observe(owner, Observer { states ->
        if (states.all { it.enabled }) enabled() else disabled()
    })
}
