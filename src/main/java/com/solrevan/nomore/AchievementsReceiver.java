package com.solrevan.nomore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrevan.nomore.service.AchievementsService;

/**
 * Receives the daily achievements alarm that BootReceiver sets and starts the service that posts a
 * newly reached achievement.
 */
public class AchievementsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, AchievementsService.class));
	}
}
