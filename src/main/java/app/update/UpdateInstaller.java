/*
 * Runs one of several deferred jobs chosen by action, using owner and three untyped arguments
 * whose types each action fixes. Action 0 forwards an error to the sender wrapped by a
 * ResultSender. Action 1 verifies and installs an APK update. Actions 2 and 3 run a delegate and
 * settle a ResultCompleter. Action 4, 5 or any other value forwards a camera capture event to the
 * callback in a CaptureCallbackHolder. Install outcomes go back on the activity's UI thread
 * through report tasks, and a committed session is reported as a null result.
 */
package app.update;

import dispatch.MethodCallRequest;

import format.HexFormatter;

import app.tunnel.task.ErrorReportTask;
import app.tunnel.task.ResultReceiver;
import app.tunnel.task.ResultReportTask;
import app.tunnel.task.SdkBuilderHelpers;

import kotlin.collections.ArraysKt;
import compat.PermissionChecker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.util.Log;

import com.cyrevel.tunnel.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import calls.MethodCallHandler;
import routing.MethodCallDispatcher;
import futures.ResultCompleter;
import camera.CaptureCallbackHolder;

public final class UpdateInstaller implements Runnable {
    public final int action;
    public final Object owner;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public UpdateInstaller(Object owner, Object arg1, Object arg2, Object arg3, int action) {
        this.action = action;
        this.owner = owner;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                {
                    // owner is the type-0 sender that posted this job, and its payload is the
                    // sender that should receive the error.
                    ResultSender sender = (ResultSender) ((ResultSender) this.owner).payload;
                    String errorMessage = (String) this.arg2;
                    Object errorDetails = this.arg3;
                    sender.sendError((String) this.arg1, errorMessage, errorDetails);
                    return;
                }
            case 1:
                {
                    // Checks the APK's SHA-256 digest, then installs it through a PackageInstaller session.
                    String path = (String) this.arg1;
                    String expectedSha256 = (String) this.arg2;
                    ResultSender sender = (ResultSender) this.arg3;
                    MainActivity activity = (MainActivity) this.owner;
                    String tag = activity.logTag;
                    // Every Exception from the check, copy or commit lands in the catch below and
                    // is reported once through ErrorReportTask; an Error is not caught there and
                    // propagates out of run.
                    try {
                        File file = new File(path);
                        // A missing file is reported with the path itself, and the method stops
                        // before any hashing.
                        if (!file.exists()) {
                            activity.runOnUiThread(new ResultReportTask(sender, path, 6));
                            return;
                        }
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        try (FileInputStream input = new FileInputStream(file)) {
                            // The file is streamed in 64 KiB chunks so it never has to fit in
                            // memory whole, and only the first read bytes of each chunk go into
                            // the digest.
                            byte[] buffer = new byte[65536];
                            while (true) {
                                int read = input.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                digest.update(buffer, 0, read);
                            }
                        }
                        byte[] hashBytes = digest.digest();
                        // The digest bytes are joined with no separator, prefix or suffix and no
                        // limit (-1), each byte formatted by HexFormatter.
                        String hash = ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new HexFormatter(1));
                        // An empty expected digest skips verification, so whatever file is at the
                        // path goes on to be installed.
                        if (expectedSha256.length() > 0) {
                            // Locale.ROOT keeps the lowercasing the same under every device
                            // locale; on a mismatch the computed hash is reported, not the
                            // expected one.
                            String expected = expectedSha256.toLowerCase(Locale.ROOT);
                            if (!hash.equals(expected)) {
                                activity.runOnUiThread(new ResultReportTask(sender, hash, 7));
                                return;
                            }
                        }
                        // Math.min guards against a hash shorter than 16 characters, so substring
                        // never runs past the end.
                        String hashPrefix = hash.substring(0, Math.min(16, hash.length()));
                        Log.i(tag, "installApkUpdate: digest ok (" + hashPrefix + "\u2026), opening session");
                        PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
                        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                        // The extra parameter setup is applied only on Android 12 (API 31) and
                        // above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            SdkBuilderHelpers.configureInstallParams(params);
                        }
                        int sessionId = packageInstaller.createSession(params);
                        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
                        try {
                            try (FileInputStream apkInput = new FileInputStream(file);
                                    OutputStream output = session.openWrite("app-update", 0L, file.length())) {
                                byte[] buffer = new byte[8192];
                                for (int read = apkInput.read(buffer); read >= 0; read = apkInput.read(buffer)) {
                                    output.write(buffer, 0, read);
                                }
                            }
                            // The receiver is registered before the commit so it is already
                            // listening when the result broadcast arrives, and
                            // RECEIVER_NOT_EXPORTED keeps it closed to other apps.
                            PermissionChecker.registerReceiver(activity, new ResultReceiver(0, activity),
                                    new IntentFilter("com.example.tunnel.UPDATE_RESULT"), Context.RECEIVER_NOT_EXPORTED);
                            // The session id doubles as the PendingIntent request code, so each
                            // session gets its own PendingIntent, and setPackage limits the
                            // broadcast to this app.
                            session.commit(PendingIntent.getBroadcast(activity, sessionId,
                                    new Intent("com.example.tunnel.UPDATE_RESULT")
                                    .setPackage(activity.getPackageName()),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                        } catch (Throwable t) {
                            // A failed copy or commit leaves staged data behind, so the session is
                            // abandoned before it is closed.
                            session.abandon();
                            session.close();
                            // Rethrowing passes the failure to the outer catch, which logs it and
                            // reports it to the sender.
                            throw t;
                        }
                        // This is reached only after a successful commit; the install outcome
                        // itself arrives later through the registered receiver.
                        session.close();
                        Log.i(tag, "installApkUpdate: session committed");
                        // ResultRunnable action 4 sends a null result, meaning the session was
                        // committed, not that installation has finished.
                        activity.runOnUiThread(new ResultRunnable(sender, 4));
                        return;
                    } catch (Exception e) {
                        Log.e(tag, "installApkUpdate failed", e);
                        activity.runOnUiThread(new ErrorReportTask(sender, e, 5));
                        return;
                    }
                }
            case 2:
                {
                    MethodCallRequest request = (MethodCallRequest) this.arg1;
                    Map map = (Map) this.arg2;
                    ResultCompleter completer = (ResultCompleter) this.arg3;
                    MethodCallHandler handler = (MethodCallHandler) this.owner;
                    try {
                        // Any RuntimeException from the delegate fails the completer instead of
                        // escaping run, and on success the completer gets null.
                        handler.delegate.apply(request, map);
                        completer.complete(null);
                    } catch (RuntimeException e) {
                        completer.fail(e);
                    }
                    return;
                }
            case 3:
                {
                    MethodCallRequest request = (MethodCallRequest) this.arg1;
                    Map map = (Map) this.arg2;
                    ResultCompleter completer = (ResultCompleter) this.arg3;
                    MethodCallDispatcher dispatcher = (MethodCallDispatcher) this.owner;
                    try {
                        // This follows the same contract as action 2, with the delegate taken from
                        // a MethodCallDispatcher.
                        dispatcher.delegate.apply(request, map);
                        completer.complete(null);
                    } catch (RuntimeException e) {
                        completer.fail(e);
                    }
                    return;
                }
            case 4:
                ((CameraCaptureSession.CaptureCallback) ((CaptureCallbackHolder) this.owner).callback)
                        .onCaptureCompleted((CameraCaptureSession) this.arg1, (CaptureRequest) this.arg2, (TotalCaptureResult) this.arg3);
                return;
            case 5:
                ((CameraCaptureSession.CaptureCallback) ((CaptureCallbackHolder) this.owner).callback)
                        .onCaptureProgressed((CameraCaptureSession) this.arg1, (CaptureRequest) this.arg2, (CaptureResult) this.arg3);
                return;
            // Every action code above 5, not only 6, is treated as a capture failure.
            default:
                ((CameraCaptureSession.CaptureCallback) ((CaptureCallbackHolder) this.owner).callback)
                        .onCaptureFailed((CameraCaptureSession) this.arg1, (CaptureRequest) this.arg2, (CaptureFailure) this.arg3);
                return;
        }
    }
}
