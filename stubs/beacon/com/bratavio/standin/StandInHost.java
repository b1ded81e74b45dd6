package com.bratavio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationService;
import com.bratavio.beeks.sdk.util.BeaconScanService;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the host's part under Robolectric (what Android itself does on a device): starts the app's
 * classes as a new process would, binds the SDK's two services with their own binders and
 * switches Bluetooth on. Used by the tests and the
 * README's start before the app or the SDK starts.
 */
public class StandInHost {

	private static final List<ServiceController<? extends Service>> SERVICES = new ArrayList<ServiceController<? extends Service>>();

	public static void prepare() {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		bind(app, BeaconScanService.class);
		bind(app, BeaconConfigurationService.class);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
	}

	private static void bind(Application app, Class<? extends Service> serviceClass) {
		Intent intent = new Intent(app, serviceClass);
		ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create();
		SERVICES.add(service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service.get().onBind(intent));
	}

	/** destroys the services, as the system does when the app's process ends */
	public static void finish() {
		for (ServiceController<? extends Service> service : SERVICES) {
			service.destroy();
		}
		SERVICES.clear();
	}

	/** the app's singletons start empty, as in a new process on a device */
	private static void freshProcess() {
		try {
			for (Class<?> owner : new Class<?>[] {BeaconManagerSingleton.class, BeaconConfigurationHelper.class}) {
				for (Field field : owner.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && field.getType() == owner) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** runs what the main looper has queued, as the device's UI thread would */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
