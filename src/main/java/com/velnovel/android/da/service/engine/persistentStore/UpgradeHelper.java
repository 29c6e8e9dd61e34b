/*
 * Migrates the SQLite schema between database versions. performIncrementalUpdates2 walks each
 * version from the old one up to the new one and runs that version's step; most steps are
 * synchronous calls on the open database. Versions 68 to 71 are handled differently: the loop only
 * marks an asynchronous upgrade as required. The UpgradeTask AsyncTask later runs
 * Upgrade68To72.upgrade off the main thread and resets the database helper's listeners when it
 * succeeds. UpgradeTask is an inner class, so creating it needs the singleton from getInstance.
 */
package com.velnovel.android.da.service.engine.persistentStore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.persistentStore.migrations.AvailablePlanMigration;
import com.velnovel.android.da.service.engine.persistentStore.migrations.EmptyStatementMigration;
import com.velnovel.android.da.service.engine.persistentStore.migrations.PhoneNumberTelephonyLogMigration;
import com.velnovel.android.da.service.engine.persistentStore.migrations.PlanConfigRolloverMigration;
import com.velnovel.android.da.service.engine.persistentStore.migrations.SharedPlanAdminMigration;
import com.velnovel.android.da.service.engine.persistentStore.migrations.SharedPlanQuotaMigration;
import com.velnovel.android.da.service.engine.persistentStore.migrations.Upgrade67To68;
import com.velnovel.android.da.service.engine.persistentStore.migrations.Upgrade68To72;
import com.velnovel.android.da.service.engine.persistentStore.migrations.Upgrade710To720;
import com.velnovel.android.da.service.engine.persistentStore.migrations.Upgrade720To730;
import com.velnovel.android.da.service.engine.persistentStore.migrations.Upgrade72To73;
import com.velnovel.android.da.service.engine.persistentStore.migrations.Upgrade730To740;
import com.velnovel.android.da.service.engine.persistentStore.migrations.Upgrade73To74;
import com.velnovel.android.da.service.engine.persistentStore.migrations.Upgrade740To750;
import com.velnovel.android.da.service.engine.persistentStore.migrations.WidgetConfigMigration;
import com.velnovel.android.da.service.engine.persistentStore.migrations.ZeroRatedAppRuleMigration;
import com.velnovel.android.da.service.engine.persistentStore.migrations.ZeroRatedTimeSlotMigration;

public class UpgradeHelper {

    /**
     * Volatile for the double-checked locking in getInstance; the inner null check keeps two
     * racing threads from creating two helpers.
     */
    private volatile static UpgradeHelper instance;

    //region Constructor
    private UpgradeHelper() {
    }

    public static UpgradeHelper getInstance() {
        if (instance == null) {
            synchronized (UpgradeHelper.class) {
                if (instance == null) {
                    instance = new UpgradeHelper();
                }
            }
        }
        return instance;
    }
    //endregion

    /**
     * Applies the upgrade step of every version from oldVersion up to, but not including, newVersion.
     */
    public static void performIncrementalUpdates2(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.format("--> performIncrementalUpdates([%d], [%d])", oldVersion, newVersion);

        // Step i upgrades from version i to i + 1, so the range is half-open. Example: oldVersion
        // 72 and newVersion 75 run the steps for 72, 73 and 74; equal versions run nothing.
        for (int i = oldVersion; i < newVersion; i++)
        {
            switch (i)
            {
                case 67:
                    Upgrade67To68.upgrade(context, db);
                    break;

                // Steps 68 to 71 only mark the async upgrade as required; UpgradeTask
                // does the actual work.
                case 68:
                {
                    //  the upgrade for Versions 68 to 71 itself is performed in UpgradeTask
                    Upgrade68To72.markAsyncUpgradeRequired(db);
                    break;
                }

                // Marking happens once per upgrade run. If the run starts at 68, the case above
                // marks it and 69 to 71 are skipped here; a run starting at 70 marks at 70 and
                // skips 71.
                case 69: case 70: case 71:
                	//  only when upgrading starts at this version
                	if (oldVersion == i)
                	{
                	    Upgrade68To72.markAsyncUpgradeRequired(db);
                	}
                	break;

                case 72:
                    Upgrade72To73.upgrade(context, db);
                    break;

                case 73:
                    Upgrade73To74.upgrade(db);
                    break;

                case 74:
                    SharedPlanQuotaMigration.apply(db);
                    break;

                case 75:
                    ZeroRatedAppRuleMigration.apply(db);
                    break;

                case 76:
                    PlanConfigRolloverMigration.apply(db);
                    break;

                case 77:
                    ZeroRatedTimeSlotMigration.apply(db);
                    break;

                case 78:
                    WidgetConfigMigration.apply(db);
                    break;

                case 79:
                    EmptyStatementMigration.apply(db);
                    break;

                case 80:
                    SharedPlanAdminMigration.apply(db);
                    break;

                case 81:
                    PhoneNumberTelephonyLogMigration.apply(db);
                    break;

                case 82:
                    AvailablePlanMigration.apply(db);
                    break;

                case 710:
                    Upgrade710To720.upgrade(db);
                    break;

                case 720:
                    Upgrade720To730.upgrade(db);
                    break;

                case 730:
                    Upgrade730To740.upgrade(db);
                    break;

                case 740:
                    Upgrade740To750.upgrade(db);
                    break;

                // The loop does not stop here; it logs and moves on to the next version.
                default:
                    // no upgrade step is defined for this version
                    Logger.error("UpgradeHelper", Logger.format("Old [%d], New [%d]: Unexpected performIncrementalUpdates", oldVersion, newVersion));
                    break;
            }
        }
    }

    //region UpgradeTask
    /**
     * This AsyncTask runs the upgrade for versions 68 up to 71 in the background.
     *
     */
    public final class UpgradeTask extends AsyncTask<PersistentStoreHelper, Void, Boolean> {
        /**
         * Do not allow Synthetic Accessor Method class to be generated
         * Don't use this constructor
         */
        private UpgradeTask () {}

        /**
         * Public constructor used to create the task; the byte argument is ignored, and the
         * constructor only delegates to the private one.
         */
        public UpgradeTask(byte unused) {
            this();
        }

        @Override
        protected Boolean doInBackground(PersistentStoreHelper... params) {
            // Only the first helper passed to execute is used, so the caller must pass at least
            // one.
            boolean upgraded = Upgrade68To72.upgrade(params[0]);
            Logger.format("<-- UpgradeTask::doInBackground (%s)", String.valueOf(upgraded));
            return upgraded;
        }

        /**
         * Runs on the main thread after doInBackground. Listeners are reset only on success; a
         * false result leaves them untouched.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                // async upgrade task completed
                PersistentStoreManager.getInstance().databaseHelper.resetListeners();
            }
        }
    }
    //endregion

}
