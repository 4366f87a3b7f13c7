/*
 * Runs the consent flow of the Google User Messaging Platform library for an activity and reports
 * the outcome through a two-method callback. getConsentInformation first asks for a consent-info
 * update. It then lets the library load and show a form only when one is required, and finally
 * turns whether ads may be requested into onSuccess or onFailed. The activity and callback are
 * kept in fields that the completion listeners read when they fire.
 */
package com.fenvabex.ump;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class UMPConsentUtil {
	private static final String TAG = "WJUtils#UMPConsentUtil";

	private ConsentInformation consentInformation;
	private ConsentForm consentForm;
	private Activity mActivity;
	/**
	 * The listeners read this field when they fire rather than capturing it per call. A second
	 * call to getConsentInformation before an earlier request finishes therefore makes that
	 * earlier request report to the newer callback.
	 */
	private Callback mCallback;

	public void getConsentInformation(Activity activity, Callback callback){
		mActivity = activity;
		mCallback = callback;
		// Every request is tagged as under the age of consent.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(true)
				.build();
		consentInformation = UserMessagingPlatform.getConsentInformation(activity);
		consentInformation.requestConsentInfoUpdate(
				activity,
				params,
				() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
						activity,formError -> {
							if (formError != null) {
								Log.w(TAG,String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
							}
							Log.d(TAG,"conRequestAds is:" + consentInformation.canRequestAds());
							// The form error is only logged and the result rests on canRequestAds
							// alone, so a form error can still end in onSuccess.
							if(consentInformation.canRequestAds()){
								mCallback.onSuccess();
							}else {
								mCallback.onFailed();
							}
						}
				),
				formError -> {
					// A failed info update never reaches the form step and always reports
					// onFailed.
					Log.d(TAG,"request Consent info update fail:" + formError.getMessage());
					mCallback.onFailed();
				});
	}

	private void loadForm(){
		UserMessagingPlatform.loadConsentForm(mActivity, consentForm -> {
					this.consentForm = consentForm;
					Log.d(TAG,"consentInformation.getConsentStatus():" + consentInformation.getConsentStatus());
					if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
						consentForm.show(
								mActivity,
								formError -> {
									Log.d(TAG,"consentInformation.getConsentStatus2():" + consentInformation.getConsentStatus());
									if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
										mCallback.onSuccess();
									}else {
										mCallback.onFailed();
									}
								});
					}else {
						mCallback.onSuccess();
					}
				},
				formError -> {
					Log.d(TAG,"load consent form fail:" + formError.getMessage());
					mCallback.onFailed();
				}
		);
	}

	/**
	 * Outcome of getConsentInformation: onSuccess when ads may be requested, onFailed otherwise.
	 */
	public interface Callback{
		void onSuccess();
		void onFailed();
	}
}
