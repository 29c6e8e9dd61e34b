/*
 * Holds byte arrays of requested sizes to take free heap away from the app on demand. Each
 * allocation is kept in a list so it stays reachable, and clear releases them all by dropping the
 * list and requesting a garbage collection.
 */
package com.velnovel.android.da.common.util;

import java.util.ArrayList;
import java.util.List;

public final class MemoryHog 
{
	/********************************************************************
	 * 
	 * private properties
	 * 
	 ********************************************************************/
	private List<MemoryBlock> blocks;
	
	/********************************************************************
	 * 
	 * constructors
	 * 
	 ********************************************************************/
	public MemoryHog() 
	{
		// The constructor depends on clear to create the block list; without it the first allocate
		// would throw NullPointerException.
		clear();
	}
	
	/********************************************************************
	 * 
	 * public methods
	 * 
	 ********************************************************************/
	public final void allocate(final int sizeInBytes) 
	{
		/* 
		 * reduce free memory by 'sizeInBytes'
		 */
		Runtime runtime = Runtime.getRuntime();
		
		// The runtime figures are read before and after the allocation. totalMemory is the heap
		// currently reserved, and freeMemory is the unused part of that reserve.
		long maxMemory = runtime.maxMemory();
		long startFreeMemory = runtime.freeMemory(); 
		long startTotalMemory = runtime.totalMemory(); 
		
		MemoryBlock block = new MemoryBlock(sizeInBytes);
		// Adding the block keeps it reachable, so its memory stays held until clear replaces the
		// list.
		blocks.add(block);
		
		long finalFreeMemory = runtime.freeMemory(); 
		long finalTotalMemory = runtime.totalMemory(); 		
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("\nHeapHog Max Memory   : ").append(maxMemory);
		// A block whose allocation failed has null data and is reported as consuming 0 bytes,
		// though it is still kept in the list.
		builder.append("\nHeapHog Consumed     : ").append(block.data != null ? block.data.length : 0);
		builder.append("\nHeapHog Initial Used : ").append(startTotalMemory);
		builder.append("\nHeapHog Initial Free : ").append(startFreeMemory);
		builder.append("\nHeapHog Final Used   : ").append(finalTotalMemory);
		builder.append("\nHeapHog Final Free   : ").append(finalFreeMemory);
	}
	
	public final void clear() 
	{
		/* 
		 * reset the block container
		 */
		blocks = new ArrayList<MemoryBlock>();

		/* 
		 * GC
		 */
		System.gc();		
	}
	
	/********************************************************************
	 * 
	 * private classes
	 * 
	 ********************************************************************/
	private final class MemoryBlock 
	{
		/********************************************************************
		 * 
		 * properties
		 * 
		 ********************************************************************/
		byte[] data;
		
		/********************************************************************

		 * constructor
		 * 
		 ********************************************************************/
		public MemoryBlock(final int sizeInBytes) 
		{
			// Catching Throwable includes OutOfMemoryError, so an oversized request leaves data
			// null instead of propagating. A negative size throws NegativeArraySizeException,
			// which is caught the same way.
			try 
			{
				data = new byte[sizeInBytes];
			} 
			catch (final Throwable e) 
			{
				data = null;
			}
		}
	}
}
