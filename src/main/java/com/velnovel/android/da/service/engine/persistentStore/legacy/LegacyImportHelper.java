/*
 * Moves a legacy SQLite file (schema version 64 or later) into the app's store in two stages.
 * checkLegacyDatabase validates a user-chosen file and copies it to the app's own
 * databases/mbm.db. importLegacyDatabase opens that copy read-only, merges operators, plans,
 * context values, locations, app versions and wifi networks with what the store already holds, and
 * records legacy-to-new id mappings plus the time bounds of the usage history. ImportTask must run
 * after that synchronous stage, because it reloads those mappings and bounds and walks the usage
 * history backwards one day at a time. The current stage is kept in the importStatus field of the
 * shared singleton and is passed to the store under import_legacy_database_status on each change.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.states.ImportStage;
import com.velnovel.android.da.service.engine.states.MigrationStatus;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The LegacyImportHelper provides a mechanism to import data from the legacy
 * database. Operators, plans, context values, locations, packages and wifi
 * networks are imported synchronously; historical usage is imported later by
 * the ImportTask.
 */
public class LegacyImportHelper {

	// *********************************************
	// Private Variables
	// *********************************************

	private static volatile LegacyImportHelper instance = null;
	/**
	 * Last stage passed to setImportStatus. importLegacyDatabase returns this field, so its result
	 * is whichever stage was set last, including Error from its catch block.
	 */
	private ImportStage importStatus;

	private LegacyImportHelper() {
	}

	/**
	 * Lazily creates the single helper with double-checked locking. The volatile field keeps
	 * another thread from seeing a partly built object, and the inner null check stops two threads
	 * that both saw null from each creating an instance.
	 */
	public static LegacyImportHelper getInstance() {
		if (instance == null) {
			synchronized (LegacyImportHelper.class) {
				if (instance == null) {
					instance = new LegacyImportHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Validates a file chosen for import and stages it for importLegacyDatabase. A file that will
	 * not open gives InvalidFile, and a schema version below 64 gives InvalidVersion. Otherwise
	 * the file is copied to the app's databases/mbm.db, and a failed copy gives LegacyCopyError.
	 * Any exception gives Error.
	 */
	public static MigrationStatus checkLegacyDatabase(Context context, String filePath) {

		MigrationStatus status = MigrationStatus.LegacyDatabaseReady;// Assume
																		// we're
																		// going
																		// to
																		// proceed
																		// with
																		// import
		SQLiteDatabase legacyDatabase = null;
		try {
			// The suffix test runs before any open, so a path such as /sdcard/backup.db returns
			// PhoenixVersion even if it holds a valid database.
			if (filePath.endsWith("mbm.db")) {
				// open the database, if it exists
				legacyDatabase = openLegacyDatabase(filePath);
				if (legacyDatabase == null) {
					// the database file is missing or could not be opened
					status = MigrationStatus.InvalidFile;
				} else if (legacyDatabase.getVersion() < 64) {
					// this file was for an older database version
					status = MigrationStatus.InvalidVersion;
				} else {
					File dest = getLegacyDatabaseFile(context);
					// copy the user-specified file to the legacy database
					// location so we can import from it later
					if (!AppUtil.copyFile2(new File(filePath), dest)) {
						status = MigrationStatus.LegacyCopyError;
					}
				}
			} else {
				status = MigrationStatus.PhoenixVersion;
			}
		} catch (Exception er) {
			Logger.format("Error [%s]", er.getMessage());
			status = MigrationStatus.Error;
		} finally {
			// Closed in finally so the read-only handle is released whether the checks pass, fail
			// or throw; the copy works from the file path, not from this handle.
			if (legacyDatabase != null) {
				legacyDatabase.close();

			}
		}
		return status;
	}

	/**
	 * importLegacyDatabase Imports the legacy SQLite database (version 64 or
	 * later) and returns the resulting import status.
	 */
	public final ImportStage importLegacyDatabase(Context context)
	{
		SQLiteDatabase legacyDatabase = null;
		// The same store instance serves every phase and every status change. Setting NotStarted
		// first replaces whatever stage the singleton still held from an earlier run.
		final StoreFacade storeFacade = PersistentStoreManager.getInstance();
		
		setImportStatus(storeFacade, ImportStage.NotStarted);

		try {
			// check for pre-placed database for import
			String dbPath = getLegacyDatabaseFile(context).getAbsolutePath();
			if (dbPath != null) {
				legacyDatabase = openLegacyDatabase(dbPath);
			}

			// A null handle covers both a missing file and one that failed to open, because
			// openLegacyDatabase logs and returns null in either case; both end as NotRequired.
			if (legacyDatabase == null)
			{// there is no legacy database present, stop import
				setImportStatus(storeFacade, ImportStage.NotRequired);
			}
			else if (legacyDatabase.getVersion() < 64)
			{// this file was for an older database version
				setImportStatus(storeFacade, ImportStage.DatabaseVersionTooOld);
			}
			else
			{// ++ import required ++

				// Loaded once and shared by phases 1 and 2. restoreMobileNetwork appends each
				// newly added network to this list, so a plan's home network equal to an operator
				// from phase 1 is matched instead of added twice. That is why operators are
				// imported before plans.
				List<MobileNetwork> existingOperators = storeFacade.getAllNetworks();
				// Every phase appends its legacy-to-new id mappings here. The list reaches
				// createUpgradeMappings only after all six phases finish, so an exception in any
				// phase skips that call.
				List<UpgradeMapping> upgradeMappings = new ArrayList<UpgradeMapping>();

				// isEnabled deletes the upgrade mappings left by an earlier import
				storeFacade.isEnabled();

				// ++ Phase 1 - import mobile networks ++
				importOperators(storeFacade, legacyDatabase, upgradeMappings, existingOperators);

				// ++ Phase 2 - import subscribers and plan configs ++
				importPlans(storeFacade, legacyDatabase, upgradeMappings, existingOperators);
					
				// ++ Phase 3 - import context values ++
				importContextValues(storeFacade, legacyDatabase);

				// ++ Phase 4 - import locations ++
				importLocations(storeFacade, legacyDatabase, upgradeMappings);

				// ++ Phase 5 - import app versions ++
				importPackages(context.getPackageManager(), storeFacade, legacyDatabase, upgradeMappings);

				// ++ Phase 6 - import wifi networks ++
				importWifiNetworks(storeFacade, legacyDatabase, upgradeMappings);

				// build upgrade mapping cache
				PersistentStoreManager.getInstance().createUpgradeMappings(upgradeMappings);

				// Start of the daily interval computed for the current time at its end boundary.
				// ImportTask starts walking both usage histories back from this position toward
				// their earliest legacy times.
				final Date currentIntervalDate = IntervalDates.getIntervalStart(new Date(System.currentTimeMillis()), IntervalTypeEnum.Daily,
						1, null, PeriodBoundary.EndBoundary);

				// find the effective start of the legacy data
				storeFacade.getContextByKey("import_legacy_earliest_data_usage", String.valueOf(getEarliestUsage(legacyDatabase, UsageCategoryEnum.Data)));
				storeFacade.getContextByKey("import_legacy_earliest_face_time_usage", String.valueOf(getEarliestUsage(legacyDatabase, UsageCategoryEnum.FaceTime)));
				
				// Both walks start at the same position, passed as epoch milliseconds. ImportTask
				// reads these four keys back with getLongValue, so the key strings here and there
				// must stay identical.
				storeFacade.getContextByKey("import_current_data_usage",
						String.valueOf(currentIntervalDate.getTime()));
				storeFacade.getContextByKey("import_current_face_time_usage",
						String.valueOf(currentIntervalDate.getTime()));

				// Reached only if no phase threw. ImportTask depends on this stage, since it needs
				// the mappings and the four time keys set above.
				setImportStatus(storeFacade, ImportStage.SynchronousImportComplete);
			}
        }
		catch (Exception er) {
			// A failure in any phase ends here as Error. Nothing in this method removes entities
			// that earlier phases already added to the store.
			Logger.error("LegacyImportHelper", Logger.format("    Failed to synchronousImport. Error [%s]", er.toString()));
			er.printStackTrace();
			setImportStatus(storeFacade, ImportStage.Error);
		}
		finally {
			// Closed in finally so the handle is released on every path. importStatus is read
			// after this, so the log line and the return value show the last stage set.
			if (legacyDatabase != null)	{
				legacyDatabase.close();
			}
			Logger.format("<-- synchronousImport(%s)", String.valueOf(importStatus));
		}
		return importStatus;
	}

	/**
	 * Imports the historic usage from the legacy database in the background.
	 */
	public final class ImportTask extends AsyncTask<Context, Void, Boolean> {

		/**
		 * Runs on the AsyncTask worker thread. Only the first Context argument is used, so execute
		 * must be given at least one.
		 */
		@Override
		protected final Boolean doInBackground(Context... args) {
			return importInBackground(args);
		}

		/**
		 * Runs on the main thread after the walk. On success it passes AsynchronousImportComplete
		 * under the same status key that setImportStatus uses, then calls performAsyncCollapsing
		 * and resetListeners, in that order. On failure nothing is done here, so the stage passed
		 * last stays ImportingHistoricUsage.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			boolean importComplete = result.booleanValue();
			if (importComplete)
			{   //mark this import as complete
				PersistentStoreManager.getInstance().getContextByKey("import_legacy_database_status", ImportStage.AsynchronousImportComplete.name());
				PersistentStoreManager.getInstance().performAsyncCollapsing();
				// the store is available: the engine carries on with its initialisation
				PersistentStoreManager.getInstance().databaseHelper.resetListeners();
			}
		}

		/**
		 * Reopens the staged copy at databases/mbm.db and replays its usage history. ImportTask is
		 * an inner class of the singleton, so its setImportStatus call updates the same
		 * importStatus field as the synchronous stage. Returns true when both walks reach their
		 * earliest bound without a failed day. It also returns true when no legacy file opens,
		 * because importComplete starts true and the body is skipped.
		 */
		private Boolean importInBackground(Context... args) {
			boolean importComplete = true;

			Context context = args[0];
			SQLiteDatabase legacyDatabase = null;
			try {
				// open the v64 legacy database
				legacyDatabase = openLegacyDatabase(getLegacyDatabaseFile(context).getAbsolutePath());

				if (legacyDatabase != null)
				{
					// Raw Map from fetchUpgradeMappings, built from the mappings that
					// importLegacyDatabase recorded; both fetchUsage calls receive it.
					Map upgradeMappings;
					final StoreFacade storeFacade = PersistentStoreManager.getInstance();
					
					// load the upgrade mappings to be processed
					upgradeMappings = PersistentStoreManager.getInstance().fetchUpgradeMappings();

					// import the historic usage data
					setImportStatus(storeFacade, ImportStage.ImportingHistoricUsage);
					
					// The counters carry the walk state: uploadTotal and downloadTotal hold the
					// earliest data and FaceTime times, and uploadBytes and downloadBytes hold the
					// current positions. If the earliest bound comes back as the Long.MAX_VALUE
					// fallback, the matching loop below never runs, since no position can exceed
					// it.
					final TrafficCounters trafficCounters = new TrafficCounters();
					trafficCounters.uploadTotal = storeFacade.getLongValue("import_legacy_earliest_data_usage", Long.MAX_VALUE);
					trafficCounters.downloadTotal = storeFacade.getLongValue("import_legacy_earliest_face_time_usage", Long.MAX_VALUE);
					trafficCounters.setUploadBytes(storeFacade.getLongValue("import_current_data_usage", Long.MAX_VALUE));
					trafficCounters.setDownloadBytes(storeFacade.getLongValue("import_current_face_time_usage", Long.MAX_VALUE));
					// Saved before either walk begins, with true as the first flag. Each per-day
					// save passes false,false and the final save passes false,true.
					storeFacade.getPersistentStore().saveTrafficCounters(trafficCounters,
							true,
							false);

					//import data usage
					final PersistentContext dataUsageContext = storeFacade.getContext("import_current_data_usage");
					// Example: the current position is day D at midnight and the earliest data
					// usage is 2.5 days earlier. Assuming the context keeps the value set before
					// each call, the loop imports D-1d to D, then D-2d to D-1d, then D-3d to D-2d.
					// It then stops because D-3d is not greater than the earliest time, so the
					// last window reaches past the earliest record.
					long legacyEarliestDataUsage = trafficCounters.uploadTotal;
					long currentDataUsage = trafficCounters.uploadBytes;
					
					Logger.format("currentDataUsage [%d] >= legacyEarliestDataUsage [%d]", currentDataUsage, legacyEarliestDataUsage);
					
					// walk backwards one day at a time
					while (currentDataUsage > legacyEarliestDataUsage)
					{
						// 86400000 is one day in milliseconds, so each pass covers the day ending
						// at the current position. The window start is written to the context
						// before importLegacyUsage receives that context with the fetched usage.
						long intervalSecEpoch = currentDataUsage - 86400000L;
						dataUsageContext.setValue(String.valueOf(intervalSecEpoch));
						
						//Collapse the stats generated from the legacy database.
						final boolean collapseSuccessful = storeFacade.importLegacyUsage(
								LegacyAppStatsController.fetchUsage(
																				legacyDatabase, 
																				intervalSecEpoch, 
																				currentDataUsage, 
																				upgradeMappings), 
								dataUsageContext);
						
						// stop the walk if this day could not be imported
						if (!collapseSuccessful)
						{
							// Leaving with importComplete false keeps onPostExecute from marking
							// the import complete. The break exits only the data loop, so the
							// FaceTime walk still runs.
							importComplete = false;
							break;
						}
						
						//if the import was successful record the new position
						if (collapseSuccessful)
						{
						
							//move the current position back
							currentDataUsage = dataUsageContext.getValueAsLong();
							// The next position is read back from the context, not taken from
							// intervalSecEpoch, so the value the context holds after
							// importLegacyUsage decides where the next day starts. Saving the
							// counters after each day records progress one day at a time.
							trafficCounters.setUploadBytes(currentDataUsage);
							
							storeFacade.getPersistentStore().saveTrafficCounters(
									trafficCounters,
									false,
									false);
						}
					}

					// Same backward walk as for data, driven by the FaceTime keys, downloadTotal,
					// downloadBytes and LegacyFaceTimeController. It runs even if the data walk
					// stopped early.
					final PersistentContext faceTimeUsageContext = storeFacade.getContext("import_current_face_time_usage");
					long legacyEarliestFTUsage = trafficCounters.downloadTotal;
					long currentFaceTimeUsage = trafficCounters.downloadBytes;
					
					Logger.format("currentFaceTimeUsage [%d] >= legacyEarliestFaceTimeUsage [%d]", currentFaceTimeUsage, legacyEarliestFTUsage);
					
					while (currentFaceTimeUsage > legacyEarliestFTUsage)
					{
						long intervalSecEpoch = currentFaceTimeUsage - 86400000L;
						faceTimeUsageContext.setValue(String.valueOf(intervalSecEpoch));
						
						//Collapse the stats generated from the legacy database.
						final boolean collapseSuccessful =  storeFacade.importLegacyUsage(LegacyFaceTimeController.fetchUsage(
								legacyDatabase, 
								intervalSecEpoch, 
								currentFaceTimeUsage, 
								upgradeMappings), 
								faceTimeUsageContext);
						
						// stop the walk if this day could not be imported
						if (!collapseSuccessful)
						{
							// A failed FaceTime day also ends with importComplete false, and the
							// final save below still runs.
							importComplete = false;
							break;
						}
						
						//if the import was successful record the new position
						if (collapseSuccessful)
						{
						
							//move the current position back
							currentFaceTimeUsage = faceTimeUsageContext.getValueAsLong();
							trafficCounters.setDownloadBytes(currentFaceTimeUsage);
							
							storeFacade.getPersistentStore().saveTrafficCounters(
									trafficCounters,
									false,
									false);
						}
					}	

					//save the final counters
					storeFacade.getPersistentStore().saveTrafficCounters(
							trafficCounters,
							false,
							true);
				}
			} catch (Exception er) {
				// Any exception marks the import incomplete. Counters saved for days that already
				// finished are not rolled back here.
				Logger.error("LegacyImportHelper", Logger.format("    Failed to asynchronousImport. Error [%s]", er.toString()));
				importComplete = false;
			} finally {
				if (legacyDatabase != null) {
					legacyDatabase.close();
				}
				Logger.format("<-- asynchronousImport(%s)", String.valueOf(importComplete));
			}
			return Boolean.valueOf(importComplete);
		}
	}
    
    // *********************************************
	// Private Methods
	// *********************************************

	private void setImportStatus(StoreFacade storeFacade, ImportStage importStatus) {
		// Keeps the in-memory stage and the one passed under import_legacy_database_status in
		// step. Each phase calls this first, so the recorded stage names the phase that was
		// running when a failure happened.
		this.importStatus = importStatus;
		//store the current status in the database
		storeFacade.getContextByKey("import_legacy_database_status", this.importStatus.name());
		Logger.format("<--> setImportStatus(%s)", this.importStatus.name());
	}

	/**
	 * Builds <dataDir>/databases/mbm.db from the package's application info. checkLegacyDatabase
	 * copies into this path, and both import stages read from it. Returns null if the package
	 * lookup throws NameNotFoundException.
	 */
	private static File getLegacyDatabaseFile(Context context)
	{
		File legacyDatabase = null;
		PackageInfo pInfo = null;

		try {
			String packageName = context.getPackageName();
			pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			legacyDatabase = new File(String.format("%s/databases/mbm.db", pInfo.applicationInfo.dataDir));
		} catch (PackageManager.NameNotFoundException nnfe) {
			Logger.error("LegacyImportHelper", Logger.format("Error [%s]", nnfe.getMessage()));
		}

		return legacyDatabase;
	}

	/**
	 * Opens the file read-only, so no import step can change the legacy data. Returns null when
	 * the file does not exist or opening throws, and callers treat null as no usable legacy
	 * database.
	 */
	private static SQLiteDatabase openLegacyDatabase(String file) {
		SQLiteDatabase legacyDatabase = null;

		try {
			File legacyFile = new File(file);
			if (legacyFile.exists()) {
				Logger.format("Opening legacy database file [%s]", file);
				legacyDatabase = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
			} else {
				Logger.format("    [%s] does not exist", file);
			}
		} catch (Exception er) {
			Logger.error("LegacyImportHelper", Logger.format("    Failed to open database. Error [%s]", er.getMessage()));
		}

		return legacyDatabase;
	}
	
	/**
	 * Phase 1: each operator row that produced a network is matched against, or added to, the
	 * store's networks, and its mapping gets the resulting store id. The operator-to-plan mapping
	 * is added for every row, including rows whose network is null.
	 */
	private void importOperators(final StoreFacade storeFacade,
								final SQLiteDatabase legacyDatabase,
								final List<UpgradeMapping> upgradeMappings,
								final List<MobileNetwork> existingOperators)
	{
		final List<UpgradeMappingHolder> operatorHolders;
		
		setImportStatus(storeFacade, ImportStage.ImportingOperators);
		
		// read legacy operators
		operatorHolders = LegacyOperatorReader.readLegacyOperators(legacyDatabase);

		// import mobile networks
		for (UpgradeMappingHolder umh : operatorHolders)
		{
			MobileNetwork mno = (MobileNetwork) umh.value;
			
			if (mno != null)
			{
				mno = restoreMobileNetwork(storeFacade, mno, existingOperators);
				umh.mapping.newId = mno.getId();
				upgradeMappings.add(umh.mapping);
			}

			// add the legacy plan to operator mapping
			upgradeMappings.add(umh.secondaryMapping);
		}
	}
	
	/**
	 * Phase 2 resolves each legacy plan's home network through restoreMobileNetwork. It then
	 * matches the plan's subscriber and the plan itself against stored records with
	 * isEquivalentForDatabaseMigration. New subscribers and plans are saved and appended to the
	 * local lists, so a later legacy plan with the same subscriber reuses the one just saved.
	 */
	private void importPlans(final StoreFacade storeFacade,
							final SQLiteDatabase legacyDatabase,
							final List<UpgradeMapping> upgradeMappings, 
							final List<MobileNetwork> existingOperators)
	{
		final List<MobileSubscriber> existingSubscribers = storeFacade.getAllSubscribers();
		final List<PlanConfig> existingPlans = storeFacade.getAllPlanConfigs();

		final List<UpgradeMappingHolder> planHolders;
		
		setImportStatus(storeFacade, ImportStage.ImportingPlans);

		planHolders = LegacyPlanReader.readPlans(legacyDatabase);
		for (UpgradeMappingHolder umh : planHolders)
		{
			PlanConfig p = (PlanConfig) umh.value;
			MobileSubscriber ms = p.getSubscriber();

			// update the home network, if there is one
			MobileNetwork ho = ms.getHomeNetwork();
			if (ho != null)
			{
				ho = restoreMobileNetwork(storeFacade, ho, existingOperators);
				p.getSubscriber().setHomeNetwork(ho);
			}

			Logger.format("--> restoreMobileSubscriber()", ms.toString());

			MobileSubscriber theSubscriber = null;
			for (MobileSubscriber otherMS : existingSubscribers) {
				if (ms.isEquivalentForDatabaseMigration(otherMS)) {
					theSubscriber = otherMS;
					break;
				}
			}

			if (theSubscriber == null) {
				storeFacade.saveSubscriber(ms, false);
				existingSubscribers.add(ms);
				theSubscriber = ms;
			}

			Logger.format("<-- restoreMobileSubscriber(%s)", theSubscriber.toString());

			// update the subscriber, if there is one
			p.setSubscriber(theSubscriber);

			Logger.format("--> restorePlanConfig(%s)", p.toString());

			PlanConfig existingPlan = null;
			for (PlanConfig otherPlan : existingPlans) {
				if (p.isEquivalentForDatabaseMigration(otherPlan)) {
					existingPlan = otherPlan;
					break;
				}
			}

			// A matching plan is updated only when the legacy copy is configured and the stored
			// one is not. An existing unconfigured plan takes the legacy values through copyFrom,
			// while an existing configured plan is kept as it is, whatever the legacy plan holds.
			if (existingPlan == null) {
				storeFacade.createPlanConfig(p);
				existingPlans.add(p);
				existingPlan = p;
			}
			else if (p.getIsConfigured() && !existingPlan.getIsConfigured()) {
				existingPlan.copyFrom(p);
				storeFacade.savePlanConfig(existingPlan);
			}

			Logger.format("<-- restorePlanConfig(%s)", existingPlan.toString());

			// The mapping points at the store's plan, whether it was matched or just created, so
			// legacy plans that match each other all map to one stored plan.
			umh.mapping.newId = existingPlan.getId();
			upgradeMappings.add(umh.mapping);

			// restore alert rules unless the plan is a roaming Wifi plan
			if ((existingPlan.getPlanModeType() != PlanModeTypeEnum.Wifi) || !existingPlan.getIsRoaming()) {
				// load and add alert rules for this plan
				List<AlertRule> newerRules = storeFacade.fetchAlertRulesForPlanConfig2(existingPlan);
				// Legacy rules are loaded for the store's plan and merged like plans: a rule is
				// created when no equivalent exists, or copied over an equivalent rule only when
				// the legacy rule is enabled and the stored one is disabled. Each created rule
				// joins newerRules, so a repeated legacy rule is not created twice.
				List<AlertRule> legacyRules = LegacyAlertController.loadAlertRules(legacyDatabase, existingPlan);

				for (AlertRule ar : legacyRules)
				{
					Logger.format("--> restoreAlertRule(%s)", ar.toString());

					AlertRule existingAR = null;
					for (AlertRule otherAR : newerRules) {
						if (ar.isEquivalentForDatabaseMigration(otherAR)) {
							existingAR = otherAR;
							break;
						}
					}

					if (existingAR == null) {
						storeFacade.createAlertRule(ar);
						newerRules.add(ar);
					}
					else if (ar.getEnabled() && !existingAR.getEnabled()) {
						existingAR.copyFrom(ar);
						storeFacade.updateAlertRule(existingAR);
					}

					Logger.format("<-- restoreAlertRule(%s)", ar.toString());
				}
			}
		}
	}
	
	/**
	 * Returns the first stored network equivalent to mno, or adds mno to the store and to
	 * existingOperators and returns it. Callers must use the returned object, which may differ
	 * from the one passed in.
	 */
	private static MobileNetwork restoreMobileNetwork(StoreFacade storeFacade, MobileNetwork mno, List<MobileNetwork> existingOperators) {
		Logger.format("--> restoreMobileNetwork(%s)", mno.toString());

		MobileNetwork result = null;

		//Just return it if it already exists
		for (MobileNetwork on : existingOperators) {
			if (mno.isEquivalentForDatabaseMigration(on)) {
				result = on;
				break;
			}
		}

		if (result == null) {
			storeFacade.addNetwork(mno);
			existingOperators.add(mno);
			result = mno;
		}

		Logger.format("<-- restoreMobileNetwork(%s)", result.toString());

		return result;
	}

	/**
	 * Phase 3 clears the store's contexts first, then saves each legacy context that has no
	 * equivalent among those that remain. Saved contexts join existingContexts, so a duplicate
	 * later in the legacy list is skipped, and an equivalent context already present is left
	 * unchanged.
	 */
	private void importContextValues(final StoreFacade storeFacade,
									final SQLiteDatabase legacyDatabase)
	{
		final List<PersistentContext> contextsList = new ArrayList<PersistentContext>();
		final List<PersistentContext> existingContexts;
		
		setImportStatus(storeFacade, ImportStage.ImportingContextValues);
		
		storeFacade.clearContexts();

		existingContexts = storeFacade.getAllContexts();

		contextsList.addAll(LegacyContextReader.readContext(legacyDatabase));
		for (PersistentContext pc : contextsList)
		{
			Logger.format("--> restorePersistentContext(%s)", pc.toString());
	
			PersistentContext existingCtx = null;
			for (PersistentContext otherPC : existingContexts) {
				if (pc.isEquivalentForDatabaseMigration(otherPC)) {
					existingCtx = otherPC;
					break;
				}
			}
	
			if (existingCtx == null) {
				storeFacade.savePersistentContext(pc);
				existingContexts.add(pc);
			}
	
			Logger.format("<-- restorePersistentContext(%s)", pc.toString());
		}
	}
	
	/**
	 * Phase 4: a legacy location equivalent to a stored one takes that location's id. Holders that
	 * end with a nonzero id get their mapping at once and leave umhs. The rest go in one call to
	 * getUpgradeMappings, whose returned mappings are appended. Example: 5 legacy locations with 3
	 * matches give 3 direct mappings and 2 holders in that call.
	 */
	private void importLocations(final StoreFacade storeFacade,
								final SQLiteDatabase legacyDatabase, 
								final List<UpgradeMapping> upgradeMappings)
	{
		final List<Location> existingLocations;
		final List<UpgradeMappingHolder> umhs;
	
		setImportStatus(storeFacade, ImportStage.ImportingLocations);
	
		existingLocations = storeFacade.getAllLocations();
		Logger.format("existingLocations [%d]", existingLocations.size());
	
		umhs = LegacyLocationReader.readLegacyLocations(legacyDatabase);
		Logger.format("legacyLocations [%d]", umhs.size());

		Iterator<UpgradeMappingHolder> iterator = umhs.iterator();
		while (iterator.hasNext())
		{
			UpgradeMappingHolder umh = iterator.next();
			Location toFind = (Location) umh.value;
			
			// loop through existing locations to see if we can match
			Location foundLocation = null;
			for (Location location : existingLocations)
			{
				if (toFind.isEquivalentForDatabaseMigration(location))
				{
					foundLocation = location;
					break;
				}
			}
	
			// we found a match, use the existing location
			if (foundLocation != null)
			{
				toFind = foundLocation;
			}
			//if the location has an identifier we keep it in imported mappings
			//and remove it from the locations to be inserted
			if (toFind.getId() != 0)
			{
				umh.mapping.newId = toFind.getId();
				upgradeMappings.add(umh.mapping);

				// Removal goes through the iterator because calling umhs.remove inside this loop
				// would throw ConcurrentModificationException on the next step.
				iterator.remove();
			}
		}
	
		// bulk insert imported mappings
		Logger.format("bulkInsertLocations [%d]", umhs.size());
		
		if (umhs.size() > 0)
		{
			upgradeMappings.addAll(storeFacade.getUpgradeMappings(umhs));
		}
	}
	
	/**
	 * Phase 5 reads legacy packages with the PackageManager. It reuses an equivalent stored
	 * version when one exists and otherwise saves the version. Each holder gets a mapping to the
	 * version's id, whether matched or new.
	 */
	private void importPackages(final PackageManager pm, 
								final StoreFacade storeFacade,
								final SQLiteDatabase legacyDatabase, 
								final List<UpgradeMapping> upgradeMappings) {
		setImportStatus(storeFacade, ImportStage.ImportingPackages);

		List<AppVersion> existingVersions = storeFacade.getAllVersions();
		List<App> existingApps = storeFacade.getAllApps();

		List<UpgradeMappingHolder> pkgHolders = LegacyPackageReader.readPackages(pm, legacyDatabase);
		for (UpgradeMappingHolder umh : pkgHolders) {
			AppVersion v = (AppVersion) umh.value;

			Logger.format("--> restoreAppVersion(%s)", v.toString());

			//Don't create duplicates
			AppVersion existingAV = null;
			for (AppVersion otherAV : existingVersions) {
				if (v.isEquivalentForDatabaseMigration(otherAV)) {
					existingAV = otherAV;
					break;
				}
			}

			if (existingAV == null) {
				App app = v.getApp();

				App otherApp = null;

				for (App anotherApp : existingApps) {
					if (app.isEquivalentForDatabaseMigration(anotherApp)) {
						otherApp = anotherApp;
						break;
					}
				}

				// Giving the new version the matched app's id attaches it to the stored app
				// instead of creating a second copy. Only an unmatched app joins existingApps, so
				// later versions of the same app match it.
				if (otherApp != null) {
					v.getApp().setId(otherApp.getId());
				}

				storeFacade.saveVersion(v);
				existingVersions.add(v);

				if (otherApp == null) {
					existingApps.add(v.getApp());
				}
			}
			else {
				v = existingAV;
			}

			Logger.format("<-- restoreAppVersion(%s)", v.toString());

			umh.mapping.newId = v.getId();
			upgradeMappings.add(umh.mapping);
		}
	}
	
	/**
	 * Phase 6 follows the pattern of importLocations: networks that end with a nonzero id get
	 * their mapping directly and leave umhs, and any remaining holders go to
	 * getWifiUpgradeMappings in a single call.
	 */
	private void importWifiNetworks(final StoreFacade storeFacade,
			final SQLiteDatabase legacyDatabase,
			final List<UpgradeMapping> upgradeMappings)
	{
		final List<WifiNetwork> existingWifiNetworks;
		final List<UpgradeMappingHolder> umhs;
		
		setImportStatus(storeFacade, ImportStage.ImportingWifiNetworks);
		
		existingWifiNetworks = storeFacade.getAllWifiNetworks();
		Logger.format("existingWifiNetworks [%d]", existingWifiNetworks.size());
		
		umhs = LegacyWifiReader.readWifiNetworks(legacyDatabase);
		Logger.format("legacyWifiNetworks [%d]", umhs.size());
		
		Iterator<UpgradeMappingHolder> iterator = umhs.iterator();
		while (iterator.hasNext())
		{
			UpgradeMappingHolder umh = iterator.next();
			WifiNetwork toFind = (WifiNetwork) umh.value;
			
			// loop through existing wifi networks to see if we can match
			WifiNetwork foundNetwork = null;
			for (WifiNetwork network : existingWifiNetworks)
			{
				if (toFind.isEquivalentForDatabaseMigration(network))
				{
					foundNetwork = network;
					break;
				}
			}
			
			// we found a match, use the existing wifi network
			if (foundNetwork != null)
				toFind = foundNetwork;
			
			if (toFind.getId() != 0)
			{
				umh.mapping.newId = toFind.getId();
				upgradeMappings.add(umh.mapping);
				
				iterator.remove();
			}
		}
		
		// bulk insert imported mappings
		Logger.format("bulkInsertWifiNetworks [%d]", umhs.size());
		
		if (umhs.size() > 0) {
			upgradeMappings.addAll(storeFacade.getWifiUpgradeMappings(umhs));
		}
	}

	// helper method for getting the minimum start time for the legacy data
	// (required for import)
	private static long getEarliestUsage(SQLiteDatabase legacyDatabase, UsageCategoryEnum cat) {
		// Any category other than Data and FaceTime yields Long.MAX_VALUE. Recorded as an earliest
		// bound, that value keeps ImportTask from walking any day.
		long earliestUsage = Long.MAX_VALUE;

		switch (cat) {
		case Data:
			earliestUsage = LegacyAppStatsController.getEarliestStartTime(legacyDatabase);
			break;
		case FaceTime:
			earliestUsage = LegacyFaceTimeController.getEarliestStartTime(legacyDatabase);
			break;
		default:
			break;
		}
		return earliestUsage;

	}
}
