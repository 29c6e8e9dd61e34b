/*
 * Declares listing PhoneNumber entities, either all of them or those between two long timestamps;
 * StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.PhoneNumber;

import java.util.List;

public interface PhoneNumberStore
{

	List<PhoneNumber> getPhoneNumbersBetween(long periodStartTimestamp, long periodEndTimestamp);

	public List<PhoneNumber> getAllPhoneNumbers();

}
