package com.pelsavio.homenetworksecurity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Pair;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The parts of Android that Robolectric leaves out and the app relies on, played once here for Start
 * and for the tests that need them.
 */
public final class AndroidParts {

    private AndroidParts() {
    }

    /** Robolectric's JobScheduler drops the work of enqueue; this one keeps it for runJobs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final Queue<Pair<ComponentName, Intent>> sWork = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            sWork.add(Pair.create(job.getService(), work.getIntent()));
            return super.enqueue(job, work);
        }

        @Resetter
        public static void clearWork() {
            sWork.clear();
        }
    }

    /**
     * Robolectric cannot dup(2) the file descriptor that ExifInterface duplicates when it can seek
     * in it, so here it reads every descriptor as a stream, as it does for a pipe.
     */
    @Implements(ExifInterface.class)
    public static class ShadowExifInterfaceWithoutDup {
        @Implementation
        protected static boolean isSeekableFD(FileDescriptor fd) {
            return false;
        }
    }

    /** Does the job scheduler's part: runs the queued JobIntentService work in its service. */
    public static void runJobs() throws ClassNotFoundException {
        Pair<ComponentName, Intent> work;
        while ((work = ShadowJobQueue.sWork.poll()) != null) {
            ServiceController<?> service = Robolectric.buildService(
                    Class.forName(work.first.getClassName()).asSubclass(Service.class)).create();
            ReflectionHelpers.callInstanceMethod(service.get(), "onHandleWork",
                    ClassParameter.from(Intent.class, work.second));
            service.destroy();
        }
    }

    /** The installed app carries a signature, as every installed app does on a phone. */
    public static void signApp(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("0102")};
    }

    /** The device has a back camera. */
    public static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Sets http.agent as Android's runtime does at start. */
    public static void setHttpAgent() {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + " Build/" + Build.ID + ")");
    }
}
