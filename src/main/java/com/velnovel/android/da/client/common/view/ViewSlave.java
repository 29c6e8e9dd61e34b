/*
 * Started by PieChart.invalidateAlphas: the sleeping loop runs on this thread, while every colour
 * change and invalidateSelf call happens in runnables posted to the handler.
 */
package com.velnovel.android.da.client.common.view;

import android.graphics.Color;
import android.os.Handler;

/**
 * Fades a pie chart's highlight color in over 20 steps of 50 ms, applying each step on the handler's thread.
 */
public final class ViewSlave extends Thread
{
	
	final PieChart chart;
	final Handler  handler;

	public ViewSlave(PieChart chart, final Handler handler)
	{
		this.chart = chart;
		this.handler = handler;
	}

	@Override
	public void run()
	{
		final int alpha = (int) (chart.color >> 24) & 0xFF;
		final int red = (int) (chart.color >> 16) & 0xFF;
		final int green = (int) (chart.color >> 8) & 0xFF;
		final int blue = (int) (chart.color >> 0) & 0xFF;

		chart.animationStep = 0;
		int delay = 50;
		while (chart.animationStep < 20)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The step is read when the runnable runs, not when it was posted; with alpha
					// 255 and step 10 the alpha is 127.
					chart.currentColor = Color.argb(alpha * chart.animationStep/20, red, green, blue);
					chart.invalidateSelf();
				}
			});

			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException e)
			{
			}
			chart.animationStep++;
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// This last post sets currentColor back to the full, unfaded colour after the
				// final step.
				chart.currentColor = chart.color;
				chart.invalidateSelf();
			}
		});
	}
}
