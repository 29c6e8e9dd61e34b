package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This config is passed between components as a Parcelable. writeToParcel and readFromParcel
 * handle the same fields in the same order, and any field added must go into both at the same
 * position.
 */
public class RemoteConfig implements Parcelable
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
    /**
     * Whether the usage access popup is not opened by itself
     */
    private boolean mSuppressAutoUsageAccessPopup;
    /**
     * Whether the usage access prompt is not shown
     */
    private boolean mSuppressUsageAccessPrompt;
    /**
     * Which style the list of apps without usage access has
     */
    private int mAppsWithoutUsageAccessStyle;
    /**
     * Text ids of the survey start page: button, description and title
     */
    private int mStartSurveyButtonTextID;
    private int mStartSurveyDescriptionID;
    private int mStartSurveyTitleID;
    /**
     * Name of the config variant, not read by the app
     */
    private String mVariantName;

    public RemoteConfig()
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

    public RemoteConfig(int newUserSurveyID, int existingUserSurveyID, boolean skipSecondPopup, int usagePermissionPopupVersion,
                          int usagePermissionSummaryNotificationStyle, boolean suppressAutoUsageAccessPopup,
                          boolean suppressUsageAccessPrompt, int appsWithoutUsageAccessStyle, int startSurveyButtonTextID,
                          int startSurveyDescriptionID, int startSurveyTitleID, String variantName)
    {
        mOnboardingQuestionnaireNewUserSurveyID = newUserSurveyID;
        mOnboardingQuestionnaireExistingUserSurveyID =  existingUserSurveyID;
        mAppUsageAccessSkipSecondPopup = skipSecondPopup;
        mUsagePermissionPopupVersion = usagePermissionPopupVersion;
        mUsagePermissionSummaryNotificationStyle = usagePermissionSummaryNotificationStyle;
        mSuppressAutoUsageAccessPopup = suppressAutoUsageAccessPopup;
        mSuppressUsageAccessPrompt = suppressUsageAccessPrompt;
        mAppsWithoutUsageAccessStyle = appsWithoutUsageAccessStyle;
        mStartSurveyButtonTextID = startSurveyButtonTextID;
        mStartSurveyDescriptionID = startSurveyDescriptionID;
        mStartSurveyTitleID = startSurveyTitleID;
        mVariantName = variantName;
    }
    
    /**
     * @param source Parcel to read from
     */
    public RemoteConfig(Parcel source)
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

    /**
     * @return true if the usage access popup is not opened by itself
     */
    public boolean isSuppressAutoUsageAccessPopup()
    {
        return mSuppressAutoUsageAccessPopup;
    }

    /**
     * @return true if the usage access prompt is not shown
     */
    public boolean getSuppressUsageAccessPrompt()
    {
        return mSuppressUsageAccessPrompt;
    }

    /**
     * @return the style of the list of apps without usage access
     */
    public int getAppsWithoutUsageAccessStyle()
    {
        return mAppsWithoutUsageAccessStyle;
    }

    /**
     * @return the text id of the survey start button
     */
    public int getStartSurveyButtonTextID()
    {
        return mStartSurveyButtonTextID;
    }

    /**
     * @return the text id of the survey start description
     */
    public int getStartSurveyDescriptionID()
    {
        return mStartSurveyDescriptionID;
    }

    /**
     * @return the text id of the survey start title
     */
    public int getStartSurveyTitleID()
    {
        return mStartSurveyTitleID;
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
        dest.writeInt(mSuppressAutoUsageAccessPopup ? 1 : 0);
        dest.writeInt(mSuppressUsageAccessPrompt ? 1 : 0);
        dest.writeInt(mAppsWithoutUsageAccessStyle);
        dest.writeInt(mStartSurveyButtonTextID);
        dest.writeInt(mStartSurveyDescriptionID);
        dest.writeInt(mStartSurveyTitleID);
        dest.writeString(mVariantName);
    }
    
    private void readFromParcel(Parcel in)
    {  
        mOnboardingQuestionnaireNewUserSurveyID = in.readInt();
        mOnboardingQuestionnaireExistingUserSurveyID = in.readInt();
        // Any value other than 1 reads back as false.
        mAppUsageAccessSkipSecondPopup = in.readInt() == 1;
        mUsagePermissionPopupVersion = in.readInt();
        mUsagePermissionSummaryNotificationStyle = in.readInt();
        mSuppressAutoUsageAccessPopup = in.readInt() == 1;
        mSuppressUsageAccessPrompt = in.readInt() == 1;
        mAppsWithoutUsageAccessStyle = in.readInt();
        mStartSurveyButtonTextID = in.readInt();
        mStartSurveyDescriptionID = in.readInt();
        mStartSurveyTitleID = in.readInt();
        mVariantName = in.readString();
    }
    
    public static final Parcelable.Creator<RemoteConfig> CREATOR 
                                           = new Parcelable.Creator<RemoteConfig>() 
    {
        @Override
        public RemoteConfig createFromParcel(Parcel in) 
        {
            // Android finds this factory through the public static field named CREATOR; renaming
            // it breaks unparcelling.
            return new RemoteConfig(in);
        }
        @Override
        public RemoteConfig[] newArray(int size) 
        {
            return new RemoteConfig[size];
        }
    };
}
