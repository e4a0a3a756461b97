/*
 * Keeps one record for this app install (a UUID, package name and version code, push token, launch
 * and creation times, and free key/value extras) in a private SharedPreferences file, and mirrors
 * it to a remote service through InstallationsController. current() rebuilds the record from
 * preferences, or on first run stores a new UUID and asks the controller to create it remotely.
 * createdAt is the gate: until that remote create succeeds, save() writes only locally and
 * incoming push tokens are dropped. Subscriptions wait in pendingSubscriptions until a push token
 * is known and the server accepts them, then move to subscriptions, which is also refilled from
 * the server after loading.
 */
package com.melvonix.android.framework.orchestra.installation

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log

import com.melvonix.android.framework.util.DateUtils
import com.google.firebase.iid.FirebaseInstanceId

import java.util.Date
import java.util.TimeZone
import java.util.UUID

import org.json.JSONObject

/**
 * uuid is written in lowercase everywhere it leaves the object, both in preferences and in
 * toJson().
 */
class Installation(context: Context, var uuid: UUID) {
    val TAG = "orchestra.Installation"

    /**
     * appIdentifier and buildNumber are not written by save(), so they are only filled when
     * onCreateApplication() runs in the current process.
     */
    var appIdentifier = ""
    var buildNumber = 0
    private var createdAt: Date? = null
    private var lastLaunchedAt: Date? = null
    var remoteNotificationsDeviceToken: String? = null
    private val optionalValuesMap = HashMap<String, Any>()
    /**
     * subscriptions holds entries the server has confirmed. A subscription leaves
     * pendingSubscriptions only on a createSubscription callback with a null error. contains() and
     * remove() rely on Subscription equality.
     */
    private var subscriptions = ArrayList<Subscription>()
    private var pendingSubscriptions = ArrayList<Subscription>()

    // ***************************************************************************
    // Public Static Methods
    // ***************************************************************************

    companion object {
        private var singleton: Installation? = null

        // Every call rereads preferences and builds a new instance. A call made before a first-run
        // remote create has finished finds the stored uuid and takes the load path.
        fun current(context: Context): Installation {
            singleton = newOrExistingInstallation(context)
            return singleton!!
        }

        fun sharedPreferences(context: Context): SharedPreferences {
            // Load and save both use this one file, so key names here must match those in save().
            return context.getSharedPreferences("Orchestra.Installation", Context.MODE_PRIVATE)
        }

        // ***************************************************************************
        // Private Static Methods
        // ***************************************************************************

        private fun newOrExistingInstallation(context: Context): Installation {
            // The random UUID is kept only on first run, or when "uuid" exists but reads back as
            // null.
            var installation: Installation = Installation(context, UUID.randomUUID())
            val sharedPreferences = sharedPreferences(context)
            // The presence of the "uuid" key alone decides between a reload and a first run.
            if (sharedPreferences.contains("uuid")) {
                val iuuid = sharedPreferences.getString("uuid", null)
                if (iuuid != null) {
                    installation = Installation(context, UUID.fromString(iuuid))
                }

                val deviceToken = sharedPreferences.getString("remoteNotificationsDeviceToken", null)
                deviceToken?.let {
                    installation.remoteNotificationsDeviceToken = it
                }

                val lastLaunchedAtString = sharedPreferences.getString("lastLaunchedAt", null)
                lastLaunchedAtString?.let {
                    // Uses the same pattern and UTC zone that save() writes. Times round-trip only
                    // to whole seconds.
                    installation.lastLaunchedAt = DateUtils.dateFromString(it, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"))
                }

                val createdAtString = sharedPreferences.getString("createdAt", null)
                createdAtString?.let {
                    installation.createdAt = DateUtils.dateFromString(it, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"))
                }

                val optionalValuesJson = sharedPreferences.getString("optionalValues", null)
                optionalValuesJson?.let {
                    // After a reload, each value has whatever type JSONObject parsing gives it,
                    // which may differ from the type first passed to put().
                    val jsonObject = JSONObject(it)
                    val keysIterator = jsonObject.keys()
                    while (keysIterator.hasNext()) {
                        val key = keysIterator.next()
                        // JSON nulls are skipped, so the map never holds JSONObject.NULL.
                        if (!jsonObject.isNull(key)) {
                            val value = jsonObject.opt(key)
                            installation.optionalValuesMap[key] = value
                        }
                    }
                }

                // pendingSubscriptions will not be retrievable from SharedPreferences - it will be cleared on every app start
                installation.fetchExistingSubscriptions(context)
            } else {
                // The uuid is stored before the remote create starts, so a later call to current()
                // sees this install as existing.
                sharedPreferences.edit().putString("uuid", installation.uuid.toString().lowercase()).apply()

                InstallationsController.shared(context).createInstallation(installation, object : InstallationsController.SimpleListener {
                    override fun onComplete(error: Exception?) {
                        // On failure the stored uuid is dropped, so the next launch tries the
                        // remote create again.
                        if (error != null) {
                            sharedPreferences.edit().remove("uuid").apply()
                            return
                        }
                        // createdAt is set once the remote create succeeds. From then on save() also
                        // sends remote updates and associateWithRemoteNotificationsDeviceToken()
                        // stops ignoring tokens.
                        installation.createdAt = Date()
                        installation.save(context)
                        installation.fetchExistingSubscriptions(context)
                    }
                })
            }

            // On first run this returns before the callback fires, so createdAt is still null and
            // save() stays local-only for now.
            return installation
        }
    }

    // ***************************************************************************
    // Public Object Methods
    // ***************************************************************************

    fun <T> get(key: String): T? {
        // A missing key gives null. The cast does not convert a stored value to a different type.
        return if (optionalValuesMap.containsKey(key)) optionalValuesMap[key] as? T else null
    }

    fun put(context: Context, key: String, value: Any) {
        // Each put() or remove() rewrites the whole record. Once createdAt is set, it also sends a
        // remote update.
        optionalValuesMap[key] = value
        save(context)
    }

    fun remove(context: Context, key: String) {
        optionalValuesMap.remove(key)
        save(context)
    }

    // ***************************************************************************
    // Internal Object Methods
    // ***************************************************************************

    fun toJson(): JSONObject {
        // Builds the payload for the remote service. createdAt is not included.
        val jsonObject = JSONObject()

        jsonObject.put("uuid", uuid.toString().lowercase())
        jsonObject.put("os", "Android")
        jsonObject.put("app_identifier", appIdentifier)
        jsonObject.put("build_number", buildNumber)

        remoteNotificationsDeviceToken?.let {
            jsonObject.put("push_token", it)
        }

        lastLaunchedAt?.let {
            jsonObject.put("last_launched_at", DateUtils.stringFromDate(it, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC")))
        }

        // Extras are written after the fixed fields, so an extra with the same name replaces one.
        // For example, put(ctx, "os", "x") sends "os":"x" instead of "Android".
        optionalValuesMap.keys.forEach { key ->
            jsonObject.putOpt(key, optionalValuesMap[key])
        }

        return jsonObject
    }

    fun save(context: Context, localOnly: Boolean = false) {
        // Each field is either written or removed, so after apply() the file matches the object's
        // current nulls. localOnly=true suppresses only the remote update.
        val editor = sharedPreferences(context).edit()

        editor.putString("uuid", uuid.toString().lowercase())

        if (remoteNotificationsDeviceToken != null) {
            editor.putString("remoteNotificationsDeviceToken", remoteNotificationsDeviceToken)
        } else {
            editor.remove("remoteNotificationsDeviceToken")
        }

        if (lastLaunchedAt != null) {
            editor.putString("lastLaunchedAt", DateUtils.stringFromDate(lastLaunchedAt!!, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC")))
        }

        if (lastLaunchedAt == null) {
            editor.remove("lastLaunchedAt")
        }

        if (createdAt != null) {
            editor.putString("createdAt", DateUtils.stringFromDate(createdAt!!, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC")))
        }

        if (createdAt == null) {
            editor.remove("createdAt")
        }

        // All extras are kept as one JSON string, which newOrExistingInstallation parses back key
        // by key.
        val optionalValuesJson = JSONObject()
        optionalValuesMap.keys.forEach { key ->
            optionalValuesJson.putOpt(key, optionalValuesMap[key])
        }

        if (optionalValuesMap.keys.isEmpty()) {
            editor.remove("optionalValues")
        } else {
            editor.putString("optionalValues", optionalValuesJson.toString())
        }

        // The remote update passes a null listener, so its failures do not change local state.
        if (createdAt != null && !localOnly) {
            InstallationsController.shared(context).updateInstallation(this, null)
        }

        editor.apply()
    }

    /**
     * Clears only the in-memory lists. Nothing in preferences or on the server is touched.
     */
    fun clearSubscriptions() {
        subscriptions.clear()
        pendingSubscriptions.clear()
    }

    internal fun fetchExistingSubscriptions(context: Context) {
        InstallationsController.shared(context).fetchSubscriptionsForInstallation(
            this,
            object : InstallationsController.ListListener<Subscription> {
                // The list is replaced with whatever records the controller returns, whether or
                // not error is set.
                override fun onComplete(records: ArrayList<Subscription>, error: Exception?) {
                    subscriptions.clear()
                    subscriptions.addAll(records)
                }
            }
        )
    }

    /**
     * Sends every queued subscription. Each one moves to subscriptions only if its own request
     * succeeds.
     */
    private fun handlePendingSubscriptions(context: Context) {
        for (subscription in pendingSubscriptions) {
            InstallationsController.shared(context).createSubscription(subscription, this, object : InstallationsController.SimpleListener {
                override fun onComplete(error: Exception?) {
                    if (error == null) {
                        subscriptions.add(subscription)
                        pendingSubscriptions.remove(subscription)
                    }
                }
            })
        }
    }

    /**
     * Before the remote create has succeeded, the token is ignored completely and not even stored.
     */
    fun associateWithRemoteNotificationsDeviceToken(context: Context, deviceToken: String) {
        if (createdAt != null) {
            // The token is set before the request so that the update payload contains it. It is
            // cleared again if the request fails.
            remoteNotificationsDeviceToken = deviceToken
            InstallationsController.shared(context).updateInstallation(this, object : InstallationsController.SimpleListener {
                override fun onComplete(error: Exception?) {
                    if (error != null) {
                        remoteNotificationsDeviceToken = null
                        return
                    }
                    if (remoteNotificationsDeviceToken != null && pendingSubscriptions.size > 0) {
                        handlePendingSubscriptions(context)
                    }
                    // Persists the accepted token. Because createdAt is set, this also sends
                    // another remote update.
                    save(context, false)
                }
            })
        }
    }

    /**
     * Duplicates already confirmed or queued are ignored. A new one is always queued first.
     * Without a push token it stays queued until associateWithRemoteNotificationsDeviceToken
     * succeeds.
     */
    fun subscribeTo(context: Context, subjectType: String, subjectUuid: UUID, related: String? = null) {
        val subscription = Subscription(subjectType, subjectUuid, related)
        if (!subscriptions.contains(subscription) && !pendingSubscriptions.contains(subscription)) {
            pendingSubscriptions.add(subscription)

            if (remoteNotificationsDeviceToken == null) {
                return
            }

            InstallationsController.shared(context).createSubscription(subscription, this, object : InstallationsController.SimpleListener {
                override fun onComplete(error: Exception?) {
                    if (error == null) {
                        subscriptions.add(subscription)
                        pendingSubscriptions.remove(subscription)
                    }
                }
            })
        }
    }

    /**
     * Same flow as the overload above, but for a subscription that has already been built.
     */
    fun subscribeTo(context: Context, subscription: Subscription) {
        if (!subscriptions.contains(subscription) && !pendingSubscriptions.contains(subscription)) {
            pendingSubscriptions.add(subscription)

            if (remoteNotificationsDeviceToken == null) {
                return
            }

            InstallationsController.shared(context).createSubscription(subscription, this, object : InstallationsController.SimpleListener {
                override fun onComplete(error: Exception?) {
                    if (error == null) {
                        subscriptions.add(subscription)
                        pendingSubscriptions.remove(subscription)
                    }
                }
            })
        }
    }

    /**
     * Local lists are emptied before the remote call and stay empty whatever the result. The
     * caller's listener receives the error unchanged, and the log line is written even on failure.
     */
    fun unlinkProfile(context: Context, listener: InstallationsController.SimpleListener?) {
        clearSubscriptions()
        InstallationsController.shared(context).unlinkUserFromInstallation(this, object : InstallationsController.SimpleListener {
            override fun onComplete(error: Exception?) {
                listener?.onComplete(error)
                Log.d(TAG, "Unlinked Installation from profile")
            }
        })
    }

    fun onCreateApplication(application: Application) {
        try {
            // If the package lookup fails, appIdentifier and buildNumber keep their defaults of ""
            // and 0.
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            appIdentifier = packageInfo.packageName
            buildNumber = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("orchestra.Installation", "NameNotFoundException while attempting to get PackageInfo for ${application.packageName}")
        }

        // The Firebase token is taken only when none is known. Unlike
        // associateWithRemoteNotificationsDeviceToken, this skips the createdAt check, so the
        // token is stored even before the remote create.
        if (remoteNotificationsDeviceToken == null &&
            FirebaseInstanceId.getInstance().token != null) {
            FirebaseInstanceId.getInstance().token?.let {
                remoteNotificationsDeviceToken = it
            }
        }

        // Stamped on every call. The save() below sends it remotely only when createdAt is set.
        lastLaunchedAt = Date()
        save(application)
    }
}
