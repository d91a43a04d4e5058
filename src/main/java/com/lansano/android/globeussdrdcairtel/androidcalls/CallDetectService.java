package com.lansano.android.globeussdrdcairtel.androidcalls;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Main's setDetectEnabled: it does no work of its own, it keeps the app's process
 * running (started, sticky) so that Main's call-state listener still hears calls when the screen
 * is left.
 */
public class CallDetectService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
