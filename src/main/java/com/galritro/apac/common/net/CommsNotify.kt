/*
 * Declares the callbacks an implementation receives over a messaging link: initialisation with a
 * publisher, connecting, each incoming message, disconnecting, and config and registration
 * requests.
 */
package com.galritro.apac.common.net

import org.json.JSONException
import java.text.ParseException
import java.util.ArrayList

interface CommsNotify {
  fun onInit(publisher: CommsPublisher)
  @Throws(JSONException::class)
  fun onConnect(sendReg: Boolean): Boolean
  @Throws(ParseException::class, JSONException::class)
  fun onMessage(msg: CommsMessage)
  fun onDisconnect()
  /**
   * Both config requests default externalServices to a new empty list on each call, so callers may
   * omit it.
   */
  fun requestConfig(externalServices: ArrayList<String> = arrayListOf())
  fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String> = arrayListOf())
  @Throws(JSONException::class)
  fun requestRegistration()
}
