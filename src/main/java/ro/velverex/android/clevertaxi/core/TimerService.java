/*
 * A started service with no binding: onBind returns null, so clients can only start and stop it.
 */
package ro.velverex.android.clevertaxi.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process in the started state while the arrival timer of an accepted order runs:
 * OrderWindow starts it on Accept and stops it when the taxi arrives. Nothing binds to it.
 */
public class TimerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
