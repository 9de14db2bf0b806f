/*
 * Holds constants and static helpers that build and parse the JSON parameter strings exchanged
 * with the service. Requests carry a credential_fields array or a credential_values object.
 * Responses carry an integer result and, for credential requests, a credential_values object.
 * Event and result codes are copied from MdaEvent and MdaSdkResult ids when the class loads. JSON
 * errors are logged under LOG_TAG rather than thrown.
 */
package com.zenvovo.onesignmobile.aidl;

import android.util.Log;

import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaSdkResult;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecated class that contains some pieces from older IMDAService API.
 *
 * PLEASE NOTE: this file exists only for backward compatibility.
 * Items from this file are deprecated and call deprecated API.
 *
 */
@Deprecated
public final class IMDAUtil
{
    private final static String LOG_TAG = "IMDAUtil.Deprecated";

    @Deprecated
    public final static String IMDAPkgName = "com.zenvovo.imda";

    @Deprecated
    public final static String IMDAServiceName = "com.zenvovo.imda.IMDAService";

    /**
     * Workflow ids run from 1 to 5; Workflow_lowBound and Workflow_highBound sit just outside that
     * range.
     */
    @Deprecated
    public final static int Workflow_lowBound = 0;

    @Deprecated
    public final static int Workflow_initialLogin = 1;

    @Deprecated
    public final static int Workflow_reAuthenticate = 2;

    @Deprecated
    public final static int Workflow_witnessAuthenticate = 3;

    @Deprecated
    public final static int Workflow_highSecurity = 4;

    @Deprecated
    public final static int Workflow_changePassword = 5;

    @Deprecated
    public final static int Workflow_highBound = 6;

    @Deprecated
    public final static int Event_userLogout = MdaEvent.userLogout.getId();

    @Deprecated
    public final static int Event_deviceLocked = MdaEvent.deviceLock.getId();

    @Deprecated
    public final static int Event_userLogin = MdaEvent.userLogin.getId();

    @Deprecated
    public final static int Event_userDataReady = MdaEvent.userDataReady.getId();

    @Deprecated
    public final static int Event_enteredGuestMode = MdaEvent.enteredGuestMode.getId();

    /**
     * The cast narrows each MdaSdkResult id to int.
     */
    @Deprecated
    public static final int Success = (int) MdaSdkResult.success.getId();

    @Deprecated
    public static final int Failure = (int) MdaSdkResult.failure.getId();

    @Deprecated
    public static final int Wait = (int) MdaSdkResult.asyncHandling.getId();

    @Deprecated
    public static final int canceled_by_user = (int) MdaSdkResult.canceled.getId();

    /**
     * Counter shared by every caller of getRequestID; it starts at 1.
     */
    private static int requestID  = 1;

    private IMDAUtil() {}

    /**
     * Post-increment returns the current value and then advances it: the first call gives 1, the
     * next gives 2.
     */
    public static int getRequestID() { return requestID++; }

    public static int getResultFromResponse(String response_params) {

        JSONObject credentials = null;
        // Stays -1 when response_params cannot be parsed or has no result key.
        int result = -1;

        try {
            credentials = new JSONObject(response_params);
            // For {"result":0} this yields 0.
            result = (int) credentials.get("result");
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return result;
    }

    public static int getCredentialFromResponse(String response_params, String[] credentialNames, Map<String, String> credentials) {
        JSONObject credentialsObject;
        JSONObject credentialValuesObject;
        int result = -1;

        try {
            credentialsObject = new JSONObject(response_params);
            // result is set before credential_values is read. A response that has a result but no
            // credential_values still returns that result, with the map left unfilled.
            result = (int) credentialsObject.get("result");

            credentialValuesObject = (JSONObject) credentialsObject.get("credential_values");

            for(String credentialName : credentialNames)
            {
                // getString throws for a name missing from credential_values. That stops the loop,
                // but names already put stay in the map.
                credentials.put(credentialName, credentialValuesObject.getString(credentialName));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return result;
     }

    public static String getRequestParamWithCredentialFields(String[] credentialFields) {
        JSONObject credentialsObj = new JSONObject();
        try {
            // For a single field "pin" this produces {"credential_fields":["pin"]}.
            credentialsObj.put("credential_fields", new JSONArray(credentialFields));
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        // If put fails, the empty object {} is returned.
        return credentialsObj.toString();
    }

    public static String getRequestParamWithCredentialMap(Map<String, String> credentials) {
        JSONObject credentialValuesObj = new JSONObject();
        try {
            // Map entries become credential_values: a map of a to b gives
            // {"credential_values":{"a":"b"}}.
            credentialValuesObj.put("credential_values", new JSONObject(credentials));
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return credentialValuesObj.toString();
    }



}
