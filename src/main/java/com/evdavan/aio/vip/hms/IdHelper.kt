/*
 * Handles Huawei ID sign-in and authorization revocation through the HMS account kit, and saves
 * the signed-in user's ID token and display name to VipSettings. registerForActivityResult must
 * run first to produce a launcher. signIn builds the sign-in Intent and starts it with that
 * launcher. The launcher's callback parses the returned Intent, stores the account, then passes it
 * (or null) to the caller. signIn and cancelAuthorization both overwrite the shared authParams and
 * authService fields.
 */
package com.evdavan.aio.vip.hms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Message
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import com.huawei.hms.support.account.result.AuthAccount
import com.huawei.hms.support.account.service.AccountAuthService
import com.evdavan.aio.vip.VipSettings

class IdHelper {
    companion object {
        private const val TAG = "IdHelper"
        private const val REQUEST_CODE_SIGN_IN = 1000

        /**
         * Shared by signIn and cancelAuthorization; each call replaces both with a service bound
         * to the activity passed in.
         */
        private var authParams: AccountAuthParams? = null
        private var authService: AccountAuthService? = null
        /**
         * Passes the Intent through unchanged. It packs the result code into arg1 and the returned
         * data Intent into obj, so one Message carries both to the callback.
         */
        private val activityResultContract: ActivityResultContract<Intent, Message> = object  // 自定义ActivityResultContract
            : ActivityResultContract<Intent, Message>() {
            override fun createIntent(context: Context, input: Intent): Intent {
                return input
            }

            override fun parseResult(resultCode: Int, intent: Intent?): Message {
                val msg = Message()
                msg.arg1 = resultCode
                msg.obj = intent
                return msg
            }
        }

        /**
         * 撤销授权
         */
        fun cancelAuthorization(
            activity: Activity,
            listener: ((Boolean) -> Unit)?
        ) {
            // Builds the same email and ID-token parameters that signIn uses, then gets a service
            // for this activity. The listener gets true on success and false on failure. A null
            // listener still lets the revocation run.
            authParams = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setEmail()
                .setIdToken()
                .createParams()
            authService = AccountAuthManager.getService(activity, authParams)
            authService?.cancelAuthorization()?.addOnSuccessListener {
                listener?.invoke(true)
            }?.addOnFailureListener {
                listener?.invoke(false)
            }
        }

        /**
         * Registers a launcher whose result is parsed as a Huawei ID sign-in;
         * returns null when the activity cannot register for results.
         */
        fun registerForActivityResult(
            activity: Activity,
            fun1: ((AuthAccount?) -> Unit)?
        ): ActivityResultLauncher<Intent>? {
            // Only ActivityResultCaller activities can register. AndroidX requires registration
            // before the caller is STARTED, so call this early, such as in onCreate, and keep the
            // launcher for signIn. Other activities get null, and signIn does nothing with a null
            // launcher.
            if (activity is ActivityResultCaller) {
                return activity.registerForActivityResult(activityResultContract) {
                    val resultInfo = "registerForActivityResult, arg1:" + it.arg1
                    // Any result code other than RESULT_OK reports null to fun1; under RESULT_OK,
                    // a failed parse also reports null to fun1.
                    if (it.arg1 == Activity.RESULT_OK) {
                        val intent = it.obj
                        // A RESULT_OK result that carries no data Intent skips this branch, so
                        // fun1 is not called at all.
                        if (intent is Intent) {
                            AccountAuthManager.parseAuthResultFromIntent(intent)
                                .run {
                                    // On success, the account is written to VipSettings before
                                    // fun1 receives it.
                                    if (isSuccessful) {
                                        // The sign-In is successful, and the user's Huawei account information is obtained.
                                        result.apply {
                                            // 处理登录成功的回调
                                            dealWithResultOfSignIn(this)
                                            dealWithResultOfSignIn(this)
                                            fun1?.invoke(this)
                                        }
                                    } else {
                                        val failureInfo =
                                            "registerForActivityResult, sign in failed : " + (exception as ApiException).statusCode
                                        fun1?.invoke(null)
                                    }
                                }
                        }
                    } else {
                        fun1?.invoke(null)
                    }
                }
            }
            return null
        }

        fun signIn(
            activity: Activity,
            resultLauncher: ActivityResultLauncher<Intent>?
        ) {
            // Asks for email and ID token. The new service replaces any earlier authService.
            authParams = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setEmail()
                .setIdToken()
                .createParams()
            // Use the above parameters and the service object to create an AccountAuthService instance.
            authService = AccountAuthManager.getService(activity, authParams)
            // Launch the sign-in intent in full screen.
            val signInIntent = authService!!.signInIntent
            signInIntent.putExtra("intent.extra.isfullscreen", true)
            // A null launcher means no sign-in screen opens. The result comes back only through
            // the callback registered in registerForActivityResult.
            resultLauncher?.launch(signInIntent)
        }

        /**
         * 处理登录成功回调
         */
        private fun dealWithResultOfSignIn(authAccount: AuthAccount) {
            val idToken = authAccount.idToken
            val email = authAccount.email
            val givenName = authAccount.givenName
            val familyName = authAccount.familyName
            val displayName = authAccount.displayName
            val tokenInfoToShow = ("dealWithResultOfSignIn， idToken:" + idToken + "， email:"
                    + email + "， givenName:" + givenName + "， familyName:" + familyName + "， displayName:" + displayName)
            // Only the ID token and display name reach VipSettings. Email and the name parts are
            // read but only go into the local string.
            VipSettings.setHmsIdToken(idToken)
            VipSettings.setHmsIdName(displayName)
        }
    }
}
