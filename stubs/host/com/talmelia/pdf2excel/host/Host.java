// The host's part of running the app under Robolectric, done as a device and its launcher would:
// a fresh process (no store left in memory from an earlier run), storage mounted, the storage permissions granted as a user would, WorkManager initialised as
// androidx.startup would (running its work on the calling thread), and the stand-in conversion and
// pricing service started on loopback with the app's settings pointed at it.
package com.talmelia.pdf2excel.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.FileDatabase;
import com.talmelia.pdf2excel.workers.NotificationReceiver;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

public final class Host {

    private Host() {
    }

    public static ConversionService start(Application app) {
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppDataStore.class, "instance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Executor synchronous = Runnable::run;
        Configuration config = new Configuration.Builder().setExecutor(synchronous).setTaskExecutor(synchronous).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));

        // Robolectric registers the manifest's receivers without their intent-filter priority; give
        // them theirs (-1), so they run after the screens' receivers, as on a device.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof NotificationReceiver) {
                wrapper.getIntentFilter().setPriority(-1);
            }
        }

        ConversionService service = new ConversionService(0).start();
        AppPreferences preferences = new AppPreferences(app);
        preferences.setUploadUrl("http://" + service.getAddress() + "/mobile/v3/upload.php");
        preferences.setPricingServiceAddress(service.getAddress());
        return service;
    }
}
