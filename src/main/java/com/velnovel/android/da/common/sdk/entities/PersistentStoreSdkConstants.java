/*
 * Holds the string identifiers of a persistent store's schema. Each nested class groups one
 * table's name in TABLE and its column names in a nested Column class, and four of them add index
 * names in a nested Index class. There is no state and no method, so callers read the constants
 * directly: SharedPlanUser.TABLE and SharedPlanUser.Column.DISPLAY_NAME together name one column
 * of one table. Every member is a static final String set from a literal, so Java inlines each
 * value into the classes that use it at compile time, and a changed value reaches a caller only
 * once that caller is recompiled.
 */
package com.velnovel.android.da.common.sdk.entities;

/**
 * Serves only as a namespace. It declares no constructor, so Java supplies a public no-argument
 * one, but an instance adds nothing because every member is static.
 */
public class PersistentStoreSdkConstants {

    /**
     * Several other tables carry a column named after this table's name followed by _id,
     * shared_plan_group_id: SharedPlanUser and SharedPlanPlanConfig both do.
     */
    public static class SharedPlanGroup {

        public static final String TABLE = "shared_plan_group";

        public static class Column {
            public static final String ID = "id";
            /**
             * The value is the mobile_subscriber table name plus _id. PlanConfig and AvailablePlan
             * use the same string, so the same column string means the same thing in all three
             * tables.
             */
            public static final String MOBILE_SUBSCRIBER_ID = "mobile_subscriber_id";
            public static final String SERVER_GROUP_ID = "server_group_id";
            public static final String AM_GROUP_OWNER = "am_group_owner";
            public static final String QUOTA_TYPE = "quota_type";
            public static final String HASHED_ADMIN_PASSWORD = "hashed_admin_password";
            public static final String GROUP_PIN = "group_pin";
            public static final String PIN_EXPIRY_TIMESTAMP = "pin_expiry_timestamp";
            /**
             * This value and the next both end in last_modified_time, so a change to either must
             * keep the two strings distinct from each other.
             */
            public static final String SERVER_GROUP_DETAILS_LAST_MODIFIED_TIME = "server_group_details_last_modified_time";
            /**
             * The constant's name says GROUP_STATS but its value is
             * server_stats_last_modified_time, without "group". Whatever is built from this
             * constant uses the value, so stored columns match the value and not the constant's
             * name.
             */
            public static final String SERVER_GROUP_STATS_LAST_MODIFIED_TIME = "server_stats_last_modified_time";
        }

    }

    /**
     * Users carry shared_plan_group_id, named after SharedPlanGroup.TABLE. SharedPlanDevice in
     * turn carries shared_plan_user_id, named after this table, which gives a
     * group-to-user-to-device chain of column names.
     */
    public static class SharedPlanUser {

        public static final String TABLE = "shared_plan_user";

        public static class Column {
            public static final String ID = "id";
            public static final String SERVER_USER_ID = "server_user_id";
            public static final String SHARED_PLAN_GROUP_ID = "shared_plan_group_id";
            /**
             * The string display_name also appears in SharedPlanDevice and App. A column string
             * alone therefore doesn't tell which table it belongs to, and it has to be paired with
             * the matching TABLE.
             */
            public static final String DISPLAY_NAME = "display_name";
        }

    }

    /**
     * Devices are the level that SharedPlanUsage rows name through shared_plan_device_id.
     */
    public static class SharedPlanDevice {

        public static final String TABLE = "shared_plan_device";

        public static class Column {
            public static final String ID = "id";
            public static final String SERVER_DEVICE_ID = "server_device_id";
            public static final String SHARED_PLAN_USER_ID = "shared_plan_user_id";
            public static final String DISPLAY_NAME = "display_name";
            public static final String IS_ADMIN = "is_admin";
            public static final String QUOTA = "quota";
            public static final String LAST_UPDATE = "last_update";
            public static final String IS_REGISTERED = "is_registered";
        }

    }

    /**
     * Holds the same column strings as PlanConfig, with two differences: it has
     * shared_plan_group_id where PlanConfig has mobile_subscriber_id, and it has no is_rollover. A
     * column added to one of the two groups is not present in the other unless it is added there
     * too.
     */
    public static class SharedPlanPlanConfig {

        public static final String TABLE = "shared_plan_plan_config";

        public static class Column {
            public static final String ID = "id";
            /**
             * This value is the one the shared-plan tables use in place of PlanConfig's
             * mobile_subscriber_id.
             */
            public static final String SHARED_PLAN_GROUP_ID = "shared_plan_group_id";
            public static final String START_DATE = "start_date";
            public static final String INTERVAL_TYPE = "interval_type";
            public static final String INTERVAL_COUNT = "interval_count";
            public static final String USAGE_CATEGORY = "usage_category";
            public static final String USAGE_LIMIT = "usage_limit";
            public static final String COST = "cost";
            public static final String IS_RECURRING = "is_recurring";
            public static final String VOICE_LIMIT = "voice_limit";
            public static final String TEXT_LIMIT = "text_limit";
            public static final String IS_ROAMING = "is_roaming";
            public static final String USAGE_LIMIT_ADJUSTMENT = "usage_limit_adjustment";
            public static final String USAGE_LIMIT_ADJUSTMENT_DATE = "usage_limit_adjustment_date";
            public static final String IS_CONFIGURED = "is_configured";
            public static final String PLAN_MODE_TYPE = "plan_mode_type";
        }

    }

    /**
     * Each row names both a plan config and a device, through shared_plan_plan_config_id and
     * shared_plan_device_id. Those are the SharedPlanPlanConfig and SharedPlanDevice table names
     * followed by _id. Usage, the non-shared counterpart, has many more columns.
     */
    public static class SharedPlanUsage {

        public static final String TABLE = "shared_plan_usage";

        public static class Column {
            public static final String ID = "id";
            public static final String TIMESTAMP = "timestamp";
            public static final String USAGE = "usage";
            public static final String SHARED_PLAN_PLAN_CONFIG_ID = "shared_plan_plan_config_id";
            public static final String SHARED_PLAN_DEVICE_ID = "shared_plan_device_id";
            public static final String FLAGS = "flags";
        }

    }

    /**
     * Holds the same ten column strings as AlertRule, except for one: the plan config column is
     * shared_plan_plan_config_id here and plan_config_id there. Code written against one of the
     * two groups can therefore reuse every other column name unchanged.
     */
    public static class SharedPlanAlertRule {

        public static final String TABLE = "shared_plan_alert_rule";

        public static class Column {
            public static final String ID = "id";
            public static final String SHARED_PLAN_PLAN_CONFIG_ID = "shared_plan_plan_config_id";
            public static final String INTERVAL_TYPE = "interval_type";
            public static final String INTERVAL_COUNT = "interval_count";
            public static final String RULE_TYPE = "rule_type";
            public static final String THRESHOLD = "threshold";
            public static final String DISABLE_DATA = "disable_data";
            public static final String ENABLED = "enabled";
            public static final String NAME = "name";
            public static final String IS_ALIGNED_TO_PLAN = "is_aligned_to_plan";
        }

    }

    /**
     * Matches TriggeredAlert column for column, except for one: the rule column is
     * shared_plan_alert_rule_id, named after SharedPlanAlertRule.TABLE, where TriggeredAlert has
     * alert_rule_id.
     */
    public static class SharedPlanTriggeredAlert {

        public static final String TABLE = "shared_plan_triggered_alert";

        public static class Column {
            public static final String ID = "id";
            public static final String TIMESTAMP = "timestamp";
            /**
             * TIMESTAMP_OFFSET is a column of its own, separate from timestamp, so a row holds
             * both values side by side.
             */
            public static final String TIMESTAMP_OFFSET = "timestamp_offset";
            public static final String DESCRIPTION = "description";
            public static final String SHARED_PLAN_ALERT_RULE_ID = "shared_plan_alert_rule_id";
            public static final String ACKNOWLEDGED = "acknowledged";
        }
    }

    /**
     * PlanCostCalculation carries available_plan_id, which is this table's name followed by _id.
     */
    public static class AvailablePlan {

        public static final String TABLE = "available_plan";

        public static class Column {
            public static final String ID = "id";
            public static final String PLAN_ID = "plan_id";
            public static final String TIMESTAMP = "timestamp";
            public static final String PLAN_NAME = "plan_name";
            /**
             * COST is cost and PLAN_PRICE is plan_price, two separate columns in the same table.
             * PlanCostCalculation's PRICE is yet another string, actual_price, so none of the
             * three names can be used in place of another.
             */
            public static final String COST = "cost";
            public static final String IS_MY_PLAN = "is_my_plan";
            public static final String PLAN_PRICE = "plan_price";
            public static final String DATA_LIMIT = "data_limit";
            public static final String VOICE_LIMIT = "voice_limit";
            public static final String TEXT_LIMIT = "text_limit";
            public static final String DEVICE_COUNT = "device_count";
            public static final String CARRIER_NAME = "carrier_name";
            public static final String CARRIER_LOGO = "carrier_logo";
            public static final String IS_RECOMMENDED = "is_recommended";
            public static final String FEATURE_SCORE = "feature_score";
            public static final String RECOMMENDED_PRIORITY = "recommended_priority";
            /**
             * This value differs from the one above only by its last_ prefix, so the two must stay
             * distinct if either is renamed.
             */
            public static final String LAST_RECOMMENDED_PRIORITY = "last_recommended_priority";
            public static final String IS_VALID = "is_valid";
            public static final String MOBILE_SUBSCRIBER_ID = "mobile_subscriber_id";
            public static final String PLAN = "plan";
        }
    }

    /**
     * MOBILE_NETWORK_ID is mobile_network_id, the same string Carrier shares with MobileSubscriber
     * and Usage, all named after MobileNetwork.TABLE.
     */
    public static class Carrier {

        public static final String TABLE = "carrier";

        public static class Column {
            public static final String ID = "id";
            public static final String MOBILE_NETWORK_ID = "mobile_network_id";
            public static final String IS_RECURRING = "is_recurring";
            public static final String TEL_CODE = "tel_code";
            public static final String TEL = "tel";
            public static final String SMS = "sms";
            public static final String NAME = "name";
            public static final String ISO_LANG = "iso_lang";
            public static final String ISO_COUNTRY = "iso_country";
            public static final String TIMESTAMP = "timestamp";
            public static final String IS_TOLL = "is_toll";
            public static final String SMS_PAYLOAD = "sms_payload";
        }
    }

    public static class AvailableRegion {

        public static final String TABLE = "available_region";

        public static class Column {
            public static final String ID = "id";
            public static final String REGION_CODE = "region_code";
            public static final String NAME = "name";
        }
    }

    public static class WidgetConfig {

        public static final String TABLE = "widget_config";

        public static class Column {
            public static final String ID = "id";
            public static final String TYPE = "type";
            public static final String PAGE = "page";
            public static final String HEIGHT = "height";
            public static final String WIDTH = "width";
        }

    }

    /**
     * Its plan_config_id column is named after PlanConfig.TABLE, and TriggeredAlert's
     * alert_rule_id is named after this TABLE.
     */
    public static class AlertRule {

        public static final String TABLE = "alert_rule";

        public static class Column {
            public static final String ID = "id";
            public static final String PLAN_CONFIG_ID = "plan_config_id";
            public static final String INTERVAL_TYPE = "interval_type";
            public static final String INTERVAL_COUNT = "interval_count";
            public static final String RULE_TYPE = "rule_type";
            public static final String THRESHOLD = "threshold";
            public static final String DISABLE_DATA = "disable_data";
            public static final String ENABLED = "enabled";
            public static final String NAME = "name";
            public static final String IS_ALIGNED_TO_PLAN = "is_aligned_to_plan";
        }

    }

    public static class CompletedSurvey {

        public static final String TABLE = "completed_survey";

        public static class Column {
            public static final String ID = "id";
            public static final String SURVEY_ID = "survey_id";
            public static final String TIMESTAMP = "timestamp";
        }

    }

    public static class TriggeredAlert {

        public static final String TABLE = "triggered_alert";

        public static class Column {
            public static final String ID = "id";
            public static final String TIMESTAMP = "timestamp";
            public static final String TIMESTAMP_OFFSET = "timestamp_offset";
            public static final String DESCRIPTION = "description";
            public static final String ALERT_RULE_ID = "alert_rule_id";
            public static final String ACKNOWLEDGED = "acknowledged";
        }

    }

    /**
     * The table name is checkin_milestone_item.
     */
    public static class CheckInMilestoneItem {

        public static final String TABLE = "checkin_milestone_item";

        public static class Column {
            public static final String ID = "id";
            /**
             * The constant is named CHECKIN_MILESTONE_ITEM_ID but its value is
             * checkin_milestone_id, without "item". It is therefore not this table's name plus
             * _id, unlike the pattern shared_plan_group_id follows, and only the value reaches the
             * store.
             */
            public static final String CHECKIN_MILESTONE_ITEM_ID = "checkin_milestone_id";
            public static final String TYPE = "type";
            public static final String POINTS_MIN = "points_min";
            public static final String POINTS_MAX = "points_max";
            public static final String COLLECTED = "collected";
            public static final String CHECKINS = "checkins";
        }

    }

    /**
     * Three buffer columns cover voice, text and data. The cost columns are roaming and overage
     * for each of data, voice and text, and long distance for voice and text only, eight in all.
     */
    public static class PlanCostCalculation {

        public static final String TABLE = "plan_cost_calculation";

        public static class Column {
            public static final String ID = "id";
            public static final String TIMESTAMP = "timestamp";
            /**
             * The constant PRICE maps to actual_price, not price. StoreItem.Column.PRICE, by
             * contrast, maps to price.
             */
            public static final String PRICE = "actual_price";
            public static final String VOICE_BUFFER = "voice_buffer";
            public static final String TEXT_BUFFER = "text_buffer";
            public static final String DATA_BUFFER = "data_buffer";
            /**
             * available_plan_id is AvailablePlan.TABLE followed by _id.
             */
            public static final String AVAILABLE_PLAN_ID = "available_plan_id";
            public static final String START_DATE = "start_date";
            public static final String END_DATE = "end_date";
            public static final String DATA_ROAMING_COST = "data_roaming_cost";
            public static final String VOICE_ROAMING_COST = "voice_roaming_cost";
            public static final String TEXT_ROAMING_COST = "text_roaming_cost";
            public static final String DATA_OVERAGE_COST = "data_overage_cost";
            public static final String VOICE_OVERAGE_COST = "voice_overage_cost";
            public static final String TEXT_OVERAGE_COST = "text_overage_cost";
            public static final String VOICE_LONG_DISTANCE_COST = "voice_long_distance_cost";
            public static final String TEXT_LONG_DISTANCE_COST = "text_long_distance_cost";
        }
    }

    public static class StoreItem {

        public static final String TABLE = "store_item";

        public static class Column {
            public static final String ID = "id";
            public static final String STORE_ITEM_ID = "store_item_id";
            public static final String TITLE = "title";
            public static final String PRICE = "price";
            public static final String LIMIT = "limit";
            public static final String TYPE = "type";
        }
    }

    /**
     * This is the only group here with no TABLE constant, so its strings are not tied to a table
     * of their own. Several of its aliases equal column strings elsewhere: phone_number_id,
     * ingress_usage, egress_usage and timestamp match Usage, and mcc matches MobileNetwork.
     */
    public static class PlanRecommendation {

        public static class ColumnAlias {
            public static final String ZERO_RATED_APP = "zero_rated_app";
            public static final String PHONE_NUMBER_ID = "phone_number_id";
            public static final String MCC = "mcc";
            public static final String WEEKDAY = "weekday";
            public static final String HOUR = "hour";
            public static final String INGRESS_USAGE = "ingress_usage";
            public static final String EGRESS_USAGE = "egress_usage";
            public static final String TIMESTAMP = "timestamp";
        }

        /**
         * MISC_APP sits outside ColumnAlias as a value of its own, misc, and is not a column or
         * alias string.
         */
        public static final String MISC_APP = "misc";
    }

    /**
     * Rows hold a key string and a value string next to an id. Key and value are the column names
     * here, not reserved words of this class.
     */
    public static class PersistentContext {

        public static final String TABLE = "persistent_context";

        public static class Column {
            public static final String ID = "id";
            public static final String KEY = "key";
            public static final String VALUE = "value";
        }

    }

    /**
     * One of four groups with an Index class. Its index value, mobile_subscriber_index, names the
     * table rather than the hashed_imsi column that the constant's name refers to.
     */
    public static class MobileSubscriber {

        public static final String TABLE = "mobile_subscriber";

        public static class Index {
            public static final String HASHED_IMSI_INDEX = "mobile_subscriber_index";
        }

        public static class Column {
            public static final String ID = "id";
            public static final String MOBILE_NETWORK_ID = "mobile_network_id";
            public static final String HASHED_IMSI = "hashed_imsi";
            /**
             * This string and hashed_imsi above are two separate columns. Neither constant stands
             * in for the other.
             */
            public static final String MD5_HASHED_IMSI = "md5_hashed_imsi";
            public static final String HASHED_PHONE_NUMBER = "hashed_phone_number";
        }

    }

    /**
     * Its table name, followed by _id, appears as mobile_network_id in Carrier, MobileSubscriber
     * and Usage.
     */
    public static class MobileNetwork {

        public static final String TABLE = "mobile_network";

        public static class Column {
            public static final String ID = "id";
            public static final String MCC = "mcc";
            public static final String MNC = "mnc";
            public static final String IS_CDMA = "is_cdma";
            public static final String COUNTRY = "country";
            public static final String ISO_COUNTRY_CODE = "iso_country_code";
        }

    }

    /**
     * Usage.Column.LOCATION_ID, location_id, is named after this table.
     */
    public static class Location {

        public static final String TABLE = "location";

        public static class Column {
            public static final String ID = "id";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String GRANULARITY = "granularity";
        }

    }

    /**
     * APP_ID is named after App.TABLE. Usage carries app_version_id, named after this table.
     */
    public static class AppVersion {

        public static final String TABLE = "app_version";

        public static class Column {
            public static final String ID = "id";
            public static final String APP_ID = "app_id";
            public static final String VERSION_STRING = "version_string";
            public static final String LOCALIZED_DISPLAY_NAME = "localized_display_name";
            public static final String LOCALE = "locale";
            public static final String INSTALLER_PACKAGE = "installer_package";
            public static final String INSTALLER_LOCALIZED_DISPLAY_NAME = "installer_localized_display_name";
            public static final String MARKET_TYPE = "market_type";
        }

    }

    /**
     * Both AppVersion and ZeroRatedAppRule carry app_id, named after this table.
     */
    public static class App {

        public static final String TABLE = "app";

        public static class Column {
            public static final String ID = "id";
            public static final String PACKAGE_NAME = "package_name";
            public static final String DISPLAY_NAME = "display_name";
            public static final String UID = "uid";
            public static final String IS_LAUNCHER = "is_launcher";
            public static final String IS_ZERO_RATED = "is_zero_rated";
        }

    }

    /**
     * The string plan_config_id, this table's name plus _id, is carried by Usage, AlertRule,
     * ZeroRatedAppRule and ZeroRatedTimeSlot.
     */
    public static class PlanConfig {

        public static final String TABLE = "plan_config";

        public static class Column {
            public static final String ID = "id";
            public static final String MOBILE_SUBSCRIBER_ID = "mobile_subscriber_id";
            public static final String START_DATE = "start_date";
            public static final String INTERVAL_TYPE = "interval_type";
            public static final String INTERVAL_COUNT = "interval_count";
            public static final String USAGE_CATEGORY = "usage_category";
            public static final String USAGE_LIMIT = "usage_limit";
            public static final String COST = "cost";
            public static final String IS_RECURRING = "is_recurring";
            public static final String VOICE_LIMIT = "voice_limit";
            public static final String TEXT_LIMIT = "text_limit";
            public static final String IS_ROAMING = "is_roaming";
            public static final String IS_ROLLOVER = "is_rollover";
            public static final String USAGE_LIMIT_ADJUSTMENT = "usage_limit_adjustment";
            public static final String USAGE_LIMIT_ADJUSTMENT_DATE = "usage_limit_adjustment_date";
            public static final String IS_CONFIGURED = "is_configured";
            public static final String PLAN_MODE_TYPE = "plan_mode_type";
        }

    }

    public static class TelephonyLog {

        public static final String TABLE = "telephony_log";

        public static class Index {
            /**
             * Usage.Column.TELEPHONY_LOG_ID, telephony_log_id, is named after this table.
             */
            public static final String INDEX_UNIQUE = "telephony_log_unique_index";
        }

        public static class Column {
            public static final String ID = "id";
            public static final String USAGE_CATEGORY = "usage_category";
            public static final String LOG_ID = "log_id";
        }

    }

    /**
     * The widest table here. Seven of its columns are other tables' names followed by _id:
     * app_version, mobile_network, plan_config, telephony_log, wifi_network, phone_number and
     * location. It also carries screen_session_id.
     */
    public static class Usage {

        public static final String TABLE = "usage";

        public static class Index {
            /**
             * The constant's name lists timestamp, usage category and plan, but its value is just
             * usage_index. Whatever is built from this constant uses only the value.
             */
            public static final String INDEX_TIMESTAMP_USAGE_CATEGORY_PLAN = "usage_index";
        }

        public static class Column {
            public static final String ID = "id";
            public static final String TIMESTAMP = "timestamp";
            public static final String APP_VERSION_ID = "app_version_id";
            public static final String MOBILE_NETWORK_ID = "mobile_network_id";
            public static final String PLAN_CONFIG_ID = "plan_config_id";
            public static final String TELEPHONY_LOG_ID = "telephony_log_id";
            public static final String WIFI_NETWORK_ID = "wifi_network_id";
            public static final String USAGE_CATEGORY = "usage_category";
            /**
             * Unlike its sibling constants, this constant's name has no _ID suffix, yet its value,
             * screen_session_id, is ScreenSession.TABLE plus _id.
             */
            public static final String SCREEN_SESSION = "screen_session_id";
            public static final String PHONE_NUMBER_ID = "phone_number_id";
            public static final String EGRESS_USAGE = "egress_usage";
            public static final String INGRESS_USAGE = "ingress_usage";
            public static final String RADIO_ACCESS_TECHNOLOGY = "radio_access_technology";
            public static final String FLAGS = "flags";
            public static final String LOCATION_ID = "location_id";
            /**
             * time_zone_offset is kept in its own column beside timestamp, as ScreenSession does
             * for each of its two times.
             */
            public static final String TIME_ZONE_OFFSET = "time_zone_offset";
        }

    }

    /**
     * Usage.Column.PHONE_NUMBER_ID and PlanRecommendation.ColumnAlias.PHONE_NUMBER_ID share the
     * value phone_number_id, named after this table.
     */
    public static class PhoneNumber {

        public static final String TABLE = "phone_number";

        public static class Column {
            public static final String ID = "id";
            public static final String NUMBER = "number";
            public static final String AREA_CODE = "area_code";
            public static final String COUNTRY_ISO = "country_iso";
            public static final String IS_SHORT_CODE = "is_short_code";
            public static final String IS_TOLL_FREE = "is_toll_free";
            public static final String TIMESTAMP = "timestamp";
        }

    }

    public static class WifiNetwork {

        public static final String TABLE = "wifi_network";

        public static class Index {
            /**
             * The index name is wifi_network_unique_index, and Usage carries wifi_network_id,
             * named after this table.
             */
            public static final String INDEX_UNIQUE = "wifi_network_unique_index";
        }

        public static class Column {
            public static final String ID = "id";
            public static final String SSID = "ssid";
            public static final String BSSID = "bssid";
            public static final String IS_PUBLIC = "is_public";
            public static final String WAS_TEST_SUCCESSFUL = "was_test_successful";
        }

    }

    /**
     * Start and end each have their own offset column, so a session's two times are stored with
     * separate offsets.
     */
    public static class ScreenSession {

        public static final String TABLE = "screen_session";

        public static class Column {
            public static final String ID = "id";
            public static final String START_TIME = "start_time";
            public static final String START_TIME_ZONE_OFFSET = "start_time_zone_offset";
            public static final String END_TIME = "end_time";
            public static final String END_TIME_ZONE_OFFSET = "end_time_zone_offset";
        }

    }

    /**
     * Each row pairs a plan_config_id with an app_id, both named after their tables' TABLE
     * strings.
     */
    public static class ZeroRatedAppRule {

        public static final String TABLE = "zero_rated_app_rule";

        public static class Column {
            public static final String ID = "id";
            public static final String PLAN_CONFIG_ID = "plan_config_id";
            public static final String APP_ID = "app_id";
        }

    }

    /**
     * Shares plan_config_id with ZeroRatedAppRule. Its other three columns, start_time, duration
     * and days, describe a slot rather than naming any table.
     */
    public static class ZeroRatedTimeSlot {

        public static final String TABLE = "zero_rated_time_slot";

        public static class Column {
            public static final String ID = "id";
            public static final String PLAN_CONFIG_ID = "plan_config_id";
            public static final String START_TIME = "start_time";
            public static final String DURATION = "duration";
            public static final String DAYS = "days";
        }

    }

}
