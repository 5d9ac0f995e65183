package com.solrevan.nomore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrevan.nomore.service.ReminderService;

/**
 * Receives the daily reminder alarm that BootReceiver sets and starts the service that posts it.
 */
public class ReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, ReminderService.class));
	}
}
