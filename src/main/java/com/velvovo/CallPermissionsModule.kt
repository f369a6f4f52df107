/*
 * Bridges a call-screening app's native side to JavaScript under the module name CallPermissions.
 * It covers runtime permission and call-screening role requests, overlay and device diagnostics,
 * session and policy storage, reading and importing phone contacts, and opening web pages in
 * WebAdminActivity. Each exported method answers through the Promise it receives. Contact reading,
 * importing, syncing, web ticket creation and logout each run on a new thread rather than the
 * calling one. Permission requests are asynchronous: requestCallPermissions parks its promise in
 * pendingPromise, and onRequestPermissionsResult resolves it later.
 */
package com.velvovo

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.io.IOException
import java.security.NoSuchAlgorithmException

class CallPermissionsModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), PermissionListener {
  /**
   * Holds the promise of the permission request in flight until onRequestPermissionsResult
   * resolves it, then is reset to null.
   */
  private var pendingPromise: Promise? = null

  override fun getName(): String = "CallPermissions"

  @ReactMethod
  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun getDeviceId(promise: Promise) {
    promise.resolve(CallControllersApi.deviceId(reactContext))
  }

  @ReactMethod
  fun hasOverlayPermission(promise: Promise) {
    promise.resolve(Settings.canDrawOverlays(reactContext))
  }

  @ReactMethod
  fun openOverlaySettings() {
    // The package URI opens the overlay screen for this app. FLAG_ACTIVITY_NEW_TASK is needed
    // because the activity is started from the React context, not from an Activity.
    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${reactContext.packageName}")).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    reactContext.startActivity(intent)
  }

  @ReactMethod
  fun requestCallPermissions(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No hay una Activity activa para pedir permisos.")
      return
    }
    // The listener-based requestPermissions overload exists only on PermissionAwareActivity, so
    // without it the result could never reach this module.
    if (activity !is PermissionAwareActivity) {
      promise.reject("NO_PERMISSION_ACTIVITY", "La Activity no soporta PermissionAwareActivity.")
      return
    }

    // Stored before the request so the callback can find it; the promise is not resolved here.
    pendingPromise = promise
    val permissions = mutableListOf(
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_CALL_LOG,
      Manifest.permission.READ_PHONE_NUMBERS,
      Manifest.permission.READ_CONTACTS
    )
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so it is
    // requested only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permissions += Manifest.permission.POST_NOTIFICATIONS
    }
    activity.requestPermissions(permissions.toTypedArray(), PERMISSION_REQUEST_CODE, this)
  }

  @ReactMethod
  fun saveSession(
    username: String,
    password: String,
    promise: Promise
  ) {
    // The username is trimmed but the password is kept exactly as typed. Policy syncing is
    // scheduled only after the credentials are saved.
    SmartCallSession.save(
      reactContext,
      SmartCallCredentials(username = username.trim(), password = password)
    )
    PolicySyncScheduler.schedule(reactContext)
    promise.resolve(true)
  }

  @ReactMethod
  fun getSession(promise: Promise) {
    val credentials = SmartCallSession.load(reactContext)
    if (credentials == null) {
      promise.resolve(null)
      return
    }
    // Only the username is returned to JavaScript; the stored password never leaves native code
    // through this method.
    val map = Arguments.createMap().apply {
      putString("username", credentials.username)
    }
    promise.resolve(map)
  }

  @ReactMethod
  fun savePolicy(policyJson: String, promise: Promise) {
    // Any exception from CallPolicyStore.save, such as one raised by malformed JSON, is reported
    // as INVALID_POLICY with the original error attached.
    try {
      CallPolicyStore.save(reactContext, policyJson)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("INVALID_POLICY", "La configuración recibida no es válida.", error)
    }
  }

  @ReactMethod
  fun getPolicyStatus(promise: Promise) {
    val status = CallPolicyStore.status(reactContext)
    val map = Arguments.createMap().apply {
      putString("mode", status.mode)
      putInt("whitelistCount", status.whitelistCount)
      putInt("blacklistCount", status.blacklistCount)
      putString("updatedAt", status.updatedAt)
      putString("lastDecision", status.lastDecision)
      putString("lastScreenedAt", status.lastScreenedAt)
    }
    promise.resolve(map)
  }

  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    // RoleManager exists only from Android 10 (Q), so on older versions roleManager stays null and
    // roleActive reports false.
    val roleManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      reactContext.getSystemService(RoleManager::class.java)
    } else {
      null
    }
    val powerManager = reactContext.getSystemService(PowerManager::class.java)
    val map = Arguments.createMap().apply {
      putString("manufacturer", Build.MANUFACTURER)
      putString("model", Build.MODEL)
      putString("androidVersion", Build.VERSION.RELEASE)
      putBoolean(
        "roleActive",
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
          roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
      )
      putBoolean(
        "phonePermission",
        reactContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
          PackageManager.PERMISSION_GRANTED
      )
      putBoolean(
        "callLogPermission",
        reactContext.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
          PackageManager.PERMISSION_GRANTED
      )
      putBoolean(
        "contactsPermission",
        reactContext.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
          PackageManager.PERMISSION_GRANTED
      )
      // A missing PowerManager counts as restricted, so this reports false rather than failing.
      putBoolean(
        "batteryUnrestricted",
        powerManager?.isIgnoringBatteryOptimizations(reactContext.packageName) == true
      )
    }
    promise.resolve(map)
  }

  @ReactMethod
  fun getPhoneContacts(promise: Promise) {
    if (
      reactContext.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("CONTACTS_PERMISSION", "Debes permitir el acceso a contactos.")
      return
    }

    // The query and cursor walk run on a new thread, and the promise is settled from that thread.
    Thread {
      try {
        val contacts = Arguments.createArray()
        val seen = mutableSetOf<String>()
        val projection = arrayOf(
          ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
          ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        // Results are sorted by display name ignoring case, so when two entries share a number the
        // first name alphabetically is kept.
        reactContext.contentResolver.query(
          ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
          projection,
          null,
          null,
          "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC"
        )?.use { cursor ->
          val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
          val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
          while (cursor.moveToNext()) {
            val number = cursor.getString(numberIndex).orEmpty().trim()
            val digits = number.filter { it.isDigit() }
            // Numbers are deduplicated by their last nine digits.
            if (digits.length < 7 || !seen.add(digits.takeLast(9))) continue
            contacts.pushMap(Arguments.createMap().apply {
              putString("name", cursor.getString(nameIndex).orEmpty().trim())
              putString("phone", number)
            })
          }
        }
        promise.resolve(contacts)
      } catch (error: Exception) {
        promise.reject("CONTACTS_READ_FAILED", "No fue posible leer los contactos.", error)
      }
    }.start()
  }

  @ReactMethod
  fun importPhoneContacts(
    listType: String,
    contacts: ReadableArray,
    promise: Promise
  ) {
    if (listType != "whitelist" && listType != "blacklist") {
      promise.reject("INVALID_LIST", "La lista seleccionada no es válida.")
      return
    }

    val entries = mutableListOf<Pair<String, String>>()
    // Null entries and blank phone values are skipped, and a missing name becomes an empty string;
    // the list is rejected only if nothing survives.
    for (index in 0 until contacts.size()) {
      val contact = contacts.getMap(index) ?: continue
      val phone = contact.getString("phone").orEmpty()
      if (phone.isBlank()) continue
      entries.add(Pair(contact.getString("name").orEmpty(), phone))
    }
    if (entries.isEmpty()) {
      promise.reject("EMPTY_CONTACTS", "Selecciona al menos un contacto.")
      return
    }

    Thread {
      val result = CallControllersApi.importContacts(reactContext, listType, entries)
      if (result == null) {
        promise.reject("CONTACTS_IMPORT_FAILED", "No fue posible importar los contactos.")
        return@Thread
      }
      // The local policy is re-synced after a successful import, but the sync's result does not
      // change what is resolved.
      CallControllersApi.syncPolicy(reactContext)
      promise.resolve(Arguments.createMap().apply {
        // Counts missing from the server result default to 0.
        putInt("imported", result.optInt("imported", 0))
        putInt("skipped", result.optInt("skipped", 0))
      })
    }.start()
  }

  @ReactMethod
  fun syncPolicy(promise: Promise) {
    Thread {
      if (CallControllersApi.syncPolicy(reactContext)) {
        promise.resolve(true)
      } else {
        // A failed sync with no session left afterwards is reported as a device conflict; if a
        // session is still stored, it is treated as a plain download failure.
        if (SmartCallSession.load(reactContext) == null) {
          promise.reject("DEVICE_CONFLICT", "Este usuario está vinculado a otro teléfono.")
        } else {
          promise.reject("SYNC_FAILED", "No fue posible descargar la configuración.")
        }
      }
    }.start()
  }

  @ReactMethod
  fun openWebAdmin(promise: Promise) {
    Thread {
      val ticket = CallControllersApi.createWebTicket(reactContext)
      // A null or blank ticket stops the flow before any URL is built. Otherwise the ticket is
      // passed as a query parameter to the admin login page.
      if (ticket.isNullOrBlank()) {
        promise.reject("WEB_ACCESS_FAILED", "No fue posible generar el acceso web.")
        return@Thread
      }

      try {
        val url = "https://admin-portal.example/app-login?ticket=$ticket&embedded=1"
        val intent = Intent(reactContext, WebAdminActivity::class.java).apply {
          putExtra("web_admin_url", url)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        reactContext.startActivity(intent)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("WEBVIEW_FAILED", "No fue posible abrir el administrador.", error)
      }
    }.start()
  }

  @ReactMethod
  fun openPublicWeb(path: String, promise: Promise) {
    // Only these exact paths are accepted, so JavaScript cannot append an arbitrary path to the
    // site address.
    val allowedPaths = setOf("/login", "/registro", "/recuperar")
    if (path !in allowedPaths) {
      promise.reject("INVALID_WEB_PATH", "La página solicitada no está permitida.")
      return
    }
    try {
      val intent = Intent(reactContext, WebAdminActivity::class.java).apply {
        putExtra(
          "web_admin_url",
          "https://admin-portal.example$path?embedded=1"
        )
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("WEBVIEW_FAILED", "No fue posible abrir la página.", error)
    }
  }

  @ReactMethod
  fun clearSession() {
    // Clears only the local session, without a promise and without contacting the server, unlike
    // logoutDevice.
    SmartCallSession.clear(reactContext)
  }

  @ReactMethod
  fun logoutDevice(promise: Promise) {
    Thread {
      // The local session is cleared only after the server confirms the release, so a failed
      // logout leaves the user signed in on this phone.
      val released = CallControllersApi.releaseDevice(reactContext)
      if (released) {
        SmartCallSession.clear(reactContext)
        promise.resolve(true)
      } else {
        promise.reject(
          "LOGOUT_FAILED",
          "No fue posible liberar este teléfono. Revisa la conexión e intenta nuevamente."
        )
      }
    }.start()
  }

  @ReactMethod
  fun hasCallScreeningRole(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      promise.resolve(false)
      return
    }

    val roleManager = reactContext.getSystemService(RoleManager::class.java)
    // A missing RoleManager is reported as false rather than as an error.
    promise.resolve(
      roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    )
  }

  @ReactMethod
  fun requestCallScreeningRole(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      promise.reject("UNSUPPORTED", "Este Android no soporta RoleManager para call screening.")
      return
    }

    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No hay una Activity activa para pedir el rol.")
      return
    }

    val roleManager = reactContext.getSystemService(RoleManager::class.java)
    if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
      promise.reject("ROLE_UNAVAILABLE", "El rol de identificacion de llamadas no esta disponible.")
      return
    }

    // If the role is already held, the system dialog is skipped.
    if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
      promise.resolve(true)
      return
    }

    // The promise resolves true as soon as the role dialog is launched, not when the user grants
    // the role; hasCallScreeningRole reports the outcome.
    activity.startActivityForResult(
      roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
      CALL_SCREENING_ROLE_REQUEST_CODE
    )
    promise.resolve(true)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    // Results for other request codes are left alone, and the pending promise stays untouched.
    if (requestCode != PERMISSION_REQUEST_CODE) return false
    // An empty result array, as when the request is interrupted, counts as not granted; otherwise
    // every requested permission must be granted for true.
    val granted = grantResults.isNotEmpty() && grantResults.all {
      it == PackageManager.PERMISSION_GRANTED
    }
    pendingPromise?.resolve(granted)
    pendingPromise = null
    return true
  }

  companion object {
    /**
     * The two request codes differ so the permission callback cannot mistake the role request's
     * result for its own.
     */
    private const val PERMISSION_REQUEST_CODE = 4201
    private const val CALL_SCREENING_ROLE_REQUEST_CODE = 4202
  }
}
