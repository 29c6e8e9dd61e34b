package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This config is passed between components as a Parcelable. writeToParcel and readFromParcel
 * handle the same five ints in the same order, and any field added must go into both at the same
 * position.
 */
public class LeanplumConfig implements Parcelable
{
    // Constant variables
    public static final int USAGE_PERMISSION_POPUP_VERSION_INITIAL = 1;
    public static final int USAGE_PERMISSION_POPUP_VERSION_COMBINED = 2;

    /**
     * Normal style of the summary notification
     */
    public static final int USAGE_PERMISSION_SUMMARY_NOTIFICATION_VARIANT_1 = 1;
    
    /**
     * Alternative style of the summary notification
     */
    public static final int USAGE_PERMISSION_SUMMARY_NOTIFICATION_VARIANT_2 = 2;

    //Onboarding Questionnaire IDs
    /**
     * The survey ID for the user survey for new users
     */
    private int mOnboardingQuestionnaireNewUserSurveyID;
    
    /**
     * The survey ID for the user survey for existing users
     */
    private int mOnboardingQuestionnaireExistingUserSurveyID;
    /**
     * Whether to skip the second popup
     */
    private boolean mAppUsageAccessSkipSecondPopup;
    /**
     * Which app usage popup version this user has been exposed to
     */
    private int mUsagePermissionPopupVersion;
    /**
     * Can determine which style the summary notification is.
     */
    private int mUsagePermissionSummaryNotificationStyle;

    public LeanplumConfig()
    {
        // A survey ID of -1 means no survey. showSurveyToExistingUsers treats only IDs above zero
        // as set.
        mOnboardingQuestionnaireNewUserSurveyID = -1;
        mOnboardingQuestionnaireExistingUserSurveyID = -1;
        mAppUsageAccessSkipSecondPopup = false;
        // The summary notification style is left at 0 here, which matches neither variant
        // constant.
        mUsagePermissionPopupVersion = USAGE_PERMISSION_POPUP_VERSION_INITIAL;
    }

    public LeanplumConfig(int newUserSurveyID, int existingUserSurveyID, boolean skipSecondPopup, int usagePermissionPopupVersion,
                          int usagePermissionSummaryNotificationStyle)
    {
        mOnboardingQuestionnaireNewUserSurveyID = newUserSurveyID;
        mOnboardingQuestionnaireExistingUserSurveyID =  existingUserSurveyID;
        mAppUsageAccessSkipSecondPopup = skipSecondPopup;
        mUsagePermissionPopupVersion = usagePermissionPopupVersion;
        mUsagePermissionSummaryNotificationStyle = usagePermissionSummaryNotificationStyle;
    }
    
    /**
     * @param source Parcel to read from
     */
    public LeanplumConfig(Parcel source)
    {
        readFromParcel(source);
    }
    
    /**
     * @return  the app usage popup version this user has been exposed to
     */
    public int getUsagePermissionPopupVersion()
    {
        return mUsagePermissionPopupVersion;
    }
    
    /**
     * @param popupVersion the app usage popup version this user has been exposed to
     */
    public void setUsagePermissionPopupVersion(int popupVersion)
    {
        mUsagePermissionPopupVersion = popupVersion;
    }

    /**
     * @return  Boolean value indicating whether we should skip the second popup screen (combined app usage settings).
     */
    public boolean getAppUsageAccessSkipSecondPopup()
    {
        return mAppUsageAccessSkipSecondPopup;
    }

    /**
     * @param skipSecondPopup Boolean value indicating whether to skip the second popup (combined app usage settings).
     */
    public void setAppUsageAccessSkipSecondPopup(boolean skipSecondPopup)
    {
        mAppUsageAccessSkipSecondPopup = skipSecondPopup;
    }
    
    
    /**
     * @return  onboarding questionnaire survey ID
     */
    public int getOnboardingQuestionnaireNewUserSurveyID()
    {
    	return mOnboardingQuestionnaireNewUserSurveyID;
    }
    
    /**
     * @param newUserSurveyID the survey ID for a new User
     */
    public void setOnboardingQuestionnaireNewUserSurveyID(int newUserSurveyID)
    {
    	mOnboardingQuestionnaireNewUserSurveyID = newUserSurveyID;
    }

    /**
     * @return  onboarding questionnaire survey ID
     */
    public int getOnboardingQuestionnaireExistingUserSurveyID()
    {
        return mOnboardingQuestionnaireExistingUserSurveyID;
    }

    /**
     * @param existingUserSurveyID the survey ID for an existing User
     */
    public void setOnboardingQuestionnaireExistingUserSurveyID(int existingUserSurveyID)
    {
        mOnboardingQuestionnaireExistingUserSurveyID = existingUserSurveyID;
    }

    /**
     * @return true if an existing user should be shown the questionnaire
     */
    public boolean showSurveyToExistingUsers()
    {
        // Zero and negative IDs both mean existing users get no questionnaire.
        return mOnboardingQuestionnaireExistingUserSurveyID > 0;
    }

    /**
     * @return  new summary notification feature variant code
     */
    public int getUsagePermissionSummaryNotificationStyle()
    {
        return mUsagePermissionSummaryNotificationStyle;
    }

    /**
     * @param style changes the way the summary notification tells the user to setup app usage tracking
     */
    public void setUsagePermissionSummaryNotificationStyle(int style)
    {
        mUsagePermissionSummaryNotificationStyle = style;
    }

    @Override
    public int describeContents()
    {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order: new user survey ID, existing user survey ID, skip flag, popup version,
        // summary style.
        dest.writeInt(mOnboardingQuestionnaireNewUserSurveyID);
        dest.writeInt(mOnboardingQuestionnaireExistingUserSurveyID);
        // A Parcel has no plain boolean write here, so the flag travels as 1 or 0.
        dest.writeInt(mAppUsageAccessSkipSecondPopup ? 1 : 0);
        dest.writeInt(mUsagePermissionPopupVersion);
        dest.writeInt(mUsagePermissionSummaryNotificationStyle);
    }
    
    private void readFromParcel(Parcel in)
    {  
        mOnboardingQuestionnaireNewUserSurveyID = in.readInt();
        mOnboardingQuestionnaireExistingUserSurveyID = in.readInt();
        // Any value other than 1 reads back as false.
        mAppUsageAccessSkipSecondPopup = in.readInt() == 1;
        mUsagePermissionPopupVersion = in.readInt();
        mUsagePermissionSummaryNotificationStyle = in.readInt();
    }
    
    public static final Parcelable.Creator<LeanplumConfig> CREATOR 
                                           = new Parcelable.Creator<LeanplumConfig>() 
    {
        @Override
        public LeanplumConfig createFromParcel(Parcel in) 
        {
            // Android finds this factory through the public static field named CREATOR; renaming
            // it breaks unparcelling.
            return new LeanplumConfig(in);
        }
        @Override
        public LeanplumConfig[] newArray(int size) 
        {
            return new LeanplumConfig[size];
        }
    };
}
