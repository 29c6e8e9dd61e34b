package com.velnovel.android.da.service.engine.persistentStore;

import android.content.Context;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Class to handle the creation of the GUID identifier
 * 
 */
public final class GuidGenerator 
{

	//region Public Members
	/** Reference to the <b>Engine</b> class */
	public Engine engine;
	//endregion
	
	//region Constructor
	public GuidGenerator(Engine engine)
	{
		this.engine = engine;
	}
	//endregion
	
	//region Public Methods
	/**
	 * Method that generates a unique GUID identifier for this device, if none is stored yet. The Android id
	 * and the current time in millis, each left-padded with zeros to 16 digits, make up the GUID.
	 */
	public final void ensureGuid()
	{
		// Check for already generated GUID
		StoreFacade persistentStore = this.engine.getEngine();
		Context context = this.engine.getContext();
		String currentGuid = persistentStore.getStringValue("guid", "");
		// A stored GUID is never replaced. Only an empty or missing value leads to generation.
		if(!currentGuid.isEmpty())
		{
			// We already have a GUID
			return;
		}
		// GUID generation 
		String androidId = AppUtil.getAndroidId(context);
		androidId = (androidId != null) ? androidId : "";
		// Pad with 0s
		String paddedAndroidId = androidId;
		// An id longer than 16 characters is kept whole, so the GUID is then longer than 32
		// characters.
		while(paddedAndroidId.length() < 16){
			paddedAndroidId = "0" + paddedAndroidId;
		}
		long msCurrentTimestamp = System.currentTimeMillis();
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);  
		nf.setGroupingUsed(false);
		// Grouping is off so no separators appear. For example, 1500000000000 ms formats as
		// 0001500000000000.
		nf.setMinimumIntegerDigits(16);
		String s = nf.format(msCurrentTimestamp);
		String millis = s != null ? s : "";
		while (millis.length() < 16)
			millis = "0" + millis;
		String combinedIds = paddedAndroidId + millis;
		if(combinedIds.isEmpty())
		{
			combinedIds = "U/A";
		}
		persistentStore.getContextByKey("guid", combinedIds);
	}
	//endregion
}
