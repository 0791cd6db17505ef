/*
 * Tests library classes from the app in isolation, building each one with plain objects. A
 * channel-backed ResultSender decodes every reply envelope into the answers list, so a test can
 * compare all its answers at once. The tests cover result forwarding through the main looper,
 * comparators, parcel round trips, content commits, SDK builder helpers, linked maps with their
 * iterator, scanner error codes, camera state tasks, and completers fed by delegated calls.
 * Robolectric supplies the framework classes and the main looper, which the tests run by hand.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.util.Rational;
import android.view.ContentInfo;
import android.view.inputmethod.InputConnection;

import app.intent.ActivityResult;
import app.intent.IntentSenderRequest;
import app.tunnel.task.ComparatorByKey;
import app.tunnel.task.ErrorReportTask;
import app.tunnel.task.ScanResultCallback;
import app.tunnel.task.SdkBuilderHelpers;
import app.tunnel.task.StateUpdateTask;
import app.tunnel.task.TunnelStartTask;
import app.update.ResultSender;
import app.update.UpdateInstaller;

import calls.MethodCallHandler;
import camera.ActiveControl;
import camera.CameraControl;
import camera.CameraImpl;
import camera.CameraState;
import camera.CaptureCallbackHolder;
import channel.ChannelHolder;
import codec.CodecHolder;
import dispatch.MethodCallRequest;
import futures.ResultCompleter;
import futures.ValueCompleter;
import input.content.ContentCommitConnection;
import input.content.InputContentInfoAdapter;
import input.content.TaggedWrapper;
import restoration.ResultBuffer;
import routing.MethodCallDispatcher;

import scanner.AlreadyStartedException;
import scanner.CameraException;
import scanner.NoCameraException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import util.linkedmap.IndexedLinkedMap;
import util.linkedmap.LinkedEntry;
import util.linkedmap.LinkedIterableMap;

/** The library pieces merged into the app's classes, driven by a caller that hands in its objects. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * Each test gets a new instance and so an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    /** A channel sender whose answers land in answers, as the UI decodes them. */
    private ResultSender channelSender() {
        // The call handler does nothing; only the codec is used, to decode reply envelopes.
        CodecHolder channel = new CodecHolder((call, reply) -> { });
        // Kind 2 makes a channel sender; the lambda receives each encoded reply, and a null
        // envelope marks notImplemented.
        return new ResultSender(new ChannelHolder(channel, "m", null), 2, (reply.ResultCallback) envelope -> {
            try {
                // Decoded replies are JSON arrays, so toString gives text such as ["ok"].
                answers.add(envelope == null ? "not implemented" : channel.codec.decodeEnvelope(envelope).toString());
            } catch (org.json.JSONException e) {
                // Rethrown as an AssertionError so a decoding failure fails the test instead of
                // being lost.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aForwardingSenderAnswersOnTheMainThreadAndRestorationKeepsItsData() {
        // The forwarding sender wraps the channel sender and posts every answer to the main looper
        // instead of answering directly.
        ResultSender forwarding = new ResultSender(channelSender());
        forwarding.sendResult("ok");
        forwarding.sendError("CODE", "message", null);
        forwarding.notImplemented();
        // An empty list here shows that nothing has run yet, because the answers are only posted.
        assertTrue(answers.isEmpty());
        // Idling the main looper runs the posted dispatch tasks in the order they were posted.
        shadowOf(Looper.getMainLooper()).idle();
        // A success decodes as a one-element list, an error as [code, message, details], and
        // notImplemented as the null envelope.
        assertEquals(List.of("[\"ok\"]", "[\"CODE\",\"message\",null]", "not implemented"), answers);

        ResultBuffer buffer = new ResultBuffer();
        byte[] data = {1, 2};
        // Kind 1 stores the data the sender was built with and ignores the argument to sendResult.
        new ResultSender(buffer, 1, data).sendResult(null);
        // assertSame shows the buffer holds the same array instance.
        assertSame(data, buffer.data);
    }

    @Test
    public void comparatorOrdersByLabelOrByClosenessToARatio() {
        List<ActivityInfo> activities = new ArrayList<>();
        for (String label : new String[] {"beta", "Alpha", "gamma"}) {
            ActivityInfo info = new ActivityInfo();
            // nonLocalizedLabel is set so loadLabel returns the label without looking up a
            // resource.
            info.nonLocalizedLabel = label;
            activities.add(info);
        }
        // Kind 0 orders activity infos by label, using the package manager to load each label.
        activities.sort(new ComparatorByKey(0, RuntimeEnvironment.getApplication().getPackageManager()));
        // The expected order is Alpha, beta, gamma.
        assertEquals("Alpha", activities.get(0).nonLocalizedLabel);
        assertEquals("gamma", activities.get(2).nonLocalizedLabel);

        List<Rational> ratios = new ArrayList<>(List.of(new Rational(4, 3), new Rational(21, 9), new Rational(16, 9)));
        // Kind 1 orders rationals by how close each is to the given 16/9.
        ratios.sort(new ComparatorByKey(1, new Rational(16, 9)));
        // 16/9 is the target itself. By plain difference 4/3 (0.444 off) is nearer than 21/9
        // (0.556 off), yet 21/9 comes first, so the order is not by plain difference; as quotients
        // 21/9 is 1.3125 times the target and the target is 1.333 times 4/3.
        assertEquals(List.of(new Rational(16, 9), new Rational(21, 9), new Rational(4, 3)), ratios);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void parcelablesRoundTrip() {
        Parcel parcel = Parcel.obtain();
        // All three objects are written to one parcel one after another, so they must be read back
        // in the same order.
        new ActivityResult(-1, new Intent("done")).writeToParcel(parcel, 0);
        new ActivityResult(0, null).writeToParcel(parcel, 0);
        // Robolectric's IntentSender has no binder to write, so the request carries none.
        new IntentSenderRequest(null, new Intent("fill"), 3, 1).writeToParcel(parcel, 0);
        // Rewinding to 0 is required; without it the reads would start at the end of the written
        // data.
        parcel.setDataPosition(0);
        ActivityResult ok = ActivityResult.CREATOR.createFromParcel(parcel);
        assertEquals("done", ok.data.getAction());
        // Result code 0 prints as RESULT_CANCELED, and the null intent as data=null.
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", ActivityResult.CREATOR.createFromParcel(parcel).toString());
        // The third read takes the request that was written after the two results.
        IntentSenderRequest request = IntentSenderRequest.CREATOR.createFromParcel(parcel);
        assertNull(request.intentSender);
        assertEquals("fill", request.fillInIntent.getAction());
        assertEquals(3, request.flagsMask);
        assertEquals(1, request.flagsValues);
        assertEquals(2, ActivityResult.CREATOR.newArray(2).length);
        // The array's runtime class shows that newArray creates the element type of its own kind,
        // not a generic Object array.
        assertEquals(IntentSenderRequest[].class, IntentSenderRequest.CREATOR.newArray(1).getClass());
        parcel.recycle();
    }

    @Test
    public void contentCommitsGoToTheCallbackFirst() {
        List<String> targetCalls = new ArrayList<>();
        // A proxy for the target connection records each method called on it and answers true
        // wherever a boolean is returned.
        InputConnection target = (InputConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {InputConnection.class},
                (proxy, method, args) -> {
                    targetCalls.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        List<TaggedWrapper> offered = new ArrayList<>();
        // An array so the lambda can read a flag the test changes later.
        boolean[] consume = {true};
        ContentCommitConnection connection = new ContentCommitConnection(target, (content, flags, opts) -> {
            offered.add(content);
            return consume[0];
        });
        Uri uri = Uri.parse("content://images/1");
        InputContentInfoAdapter content = new InputContentInfoAdapter(uri, new ClipDescription("image", new String[] {"image/png"}), null);
        // The callback accepts the content, so commitContent returns true without calling the
        // target.
        assertTrue(connection.commitContent((android.view.inputmethod.InputContentInfo) content.unwrap(), 0, new Bundle()));
        // The callback receives the content wrapped in a TaggedWrapper whose value holds the
        // adapter.
        assertEquals(uri, ((InputContentInfoAdapter) offered.get(0).value).getContentUri());
        assertTrue(targetCalls.isEmpty());
        // Once the callback declines, the same commit must go on to the target.
        consume[0] = false;
        // Null options are accepted, and the result true comes from the proxy.
        assertTrue(connection.commitContent((android.view.inputmethod.InputContentInfo) content.unwrap(), 0, null));
        // Only commitContent reached the target, and only once.
        assertEquals(List.of("commitContent"), targetCalls);
    }

    @Test
    public void builderHelpersSetWhatTheyName() {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        SdkBuilderHelpers.configureInstallParams(params);
        // The field is read by reflection because the test checks it directly on the params
        // object.
        assertEquals(2, (int) ReflectionHelpers.getField(params, "requireUserAction"));
        Bundle extras = new Bundle();
        // The builder is made through the helper from clip data and a source; the following
        // helpers set its link, flags and extras.
        ContentInfo.Builder builder = SdkBuilderHelpers.newContentInfoBuilder(ClipData.newPlainText("l", "t"), ContentInfo.SOURCE_APP);
        SdkBuilderHelpers.setLinkUri(builder, Uri.parse("https://example.com"));
        SdkBuilderHelpers.setContentFlags(builder, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT);
        SdkBuilderHelpers.setExtras(builder, extras);
        ContentInfo info = builder.build();
        assertEquals(ContentInfo.SOURCE_APP, info.getSource());
        assertEquals(Uri.parse("https://example.com"), info.getLinkUri());
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.getFlags());
        // The built ContentInfo holds the very Bundle passed in.
        assertSame(extras, info.getExtras());
    }

    /**
     * Builds a map by hand from key and value pairs, appending each node at the tail. head is set
     * only for the first node, size is kept in step, and an IndexedLinkedMap also gets each node
     * in its index so findNode can use it.
     */
    private static LinkedIterableMap linked(LinkedIterableMap map, Object... keysAndValues) {
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            LinkedEntry entry = new LinkedEntry(keysAndValues[i], keysAndValues[i + 1]);
            entry.previous = map.tail;
            if (map.tail == null) {
                map.head = entry;
            } else {
                map.tail.next = entry;
            }
            map.tail = entry;
            map.size++;
            if (map instanceof IndexedLinkedMap) {
                ((IndexedLinkedMap) map).index.put(entry.key, entry);
            }
        }
        return map;
    }

    /**
     * Lists the keys in the order the map's own iterator returns them.
     */
    private static List<Object> keys(LinkedIterableMap map) {
        List<Object> keys = new ArrayList<>();
        for (Object entry : map) {
            keys.add(((LinkedEntry) entry).key);
        }
        return keys;
    }

    @Test
    public void linkedMapsLookUpIterateAndCompare() {
        LinkedIterableMap map = linked(new LinkedIterableMap(), "a", 1, "b", 2, "c", 3);
        IndexedLinkedMap indexed = (IndexedLinkedMap) linked(new IndexedLinkedMap(), "a", 1, "b", 2, "c", 3);
        // The plain map finds "b" and returns its node, whose value is 2.
        assertEquals(2, map.findNode("b").value);
        // The indexed map returns the very node stored in its index.
        assertSame(indexed.index.get("c"), indexed.findNode("c"));
        assertEquals(List.of("a", "b", "c"), keys(map));
        assertEquals("[a=1, b=2, c=3]", map.toString());
        // Equality and hash hold across the two map classes when the entries match in order.
        assertEquals(map, indexed);
        assertEquals(map.hashCode(), indexed.hashCode());
        // The same keys with the last value different make the maps unequal.
        assertFalse(map.equals(linked(new LinkedIterableMap(), "a", 1, "b", 2, "c", 4)));
        // A map with fewer entries is unequal as well.
        assertFalse(map.equals(linked(new LinkedIterableMap(), "a", 1, "b", 2)));
        // remove returns the value it removed and also drops the key from the index.
        assertEquals(2, indexed.remove("b"));
        assertNull(indexed.findNode("b"));
        // A second remove of the same key finds nothing and returns null.
        assertNull(indexed.remove("b"));
        assertEquals("[a=1, c=3]", indexed.toString());
    }

    @Test
    public void removingWhileIteratingNeverBreaksTheWalk() {
        // Four nodes: after the first next(), the walk holds b as next and d as end.
        LinkedIterableMap map = linked(new LinkedIterableMap(), "a", 1, "b", 2, "c", 3, "d", 4);
        List<Object> seen = new ArrayList<>();
        Iterator iterator = map.iterator();
        // next() has already moved the walk to b.
        seen.add(((LinkedEntry) iterator.next()).key);
        // Removing b, the walk's next node, moves the walk to c.
        map.remove("b");
        // a has already been returned, so removing it leaves the walk's next and end unchanged.
        map.remove("a");
        while (iterator.hasNext()) {
            LinkedEntry entry = (LinkedEntry) iterator.next();
            seen.add(entry.key);
            // Each node is removed after next() has already moved past it. For d, the end, next is
            // already null, so onNodeRemoved only moves end back to c.
            map.remove(entry.key);
        }
        assertEquals(List.of("a", "c", "d"), seen);
        // All four removals took effect, so size reaches 0.
        assertEquals(0, map.size);

        // Removing the last node the walk was to reach ends it there.
        LinkedIterableMap last = linked(new LinkedIterableMap(), "x", 1, "y", 2);
        // Here next() returns x, leaving y as both next and end.
        Iterator walk = last.iterator();
        walk.next();
        // y is both the next node and the end, so both are cleared.
        last.remove("y");
        assertFalse(walk.hasNext());
    }

    @Test
    public void scannerExceptionsMapToTheirErrorCodes() {
        ResultSender sender = channelSender();
        for (Exception e : new Exception[] {new AlreadyStartedException(), new CameraException(), new NoCameraException(), new IllegalStateException()}) {
            // Each exception is reported through the channel sender; the kind of exception decides
            // the error code and message.
            new ErrorReportTask(e, sender).run();
        }
        assertEquals(Arrays.asList(
                "[\"MOBILE_SCANNER_ALREADY_STARTED_ERROR\",\"The scanner was already started.\",null]",
                "[\"MOBILE_SCANNER_CAMERA_ERROR\",\"An error occurred when opening the camera.\",null]",
                "[\"MOBILE_SCANNER_NO_CAMERA_ERROR\",\"No cameras available.\",null]",
                "[\"MOBILE_SCANNER_GENERIC_ERROR\",\"An unknown error occurred.\",null]"), answers);
    }

    @Test
    public void cameraStateIsSetAndCapturesAreForwarded() {
        List<String> calls = new ArrayList<>();
        // tryOpen is overridden so the test sees the reopen without touching a real camera.
        CameraImpl camera = new CameraImpl() {
            @Override
            public void tryOpen(boolean fromScheduledReopen) {
                calls.add("open " + fromScheduledReopen);
            }
        };
        camera.state = CameraState.OPENING_WITH_ERROR;
        // With the camera in OPENING_WITH_ERROR, a true update opens it again, and the call is not
        // a scheduled reopen.
        new StateUpdateTask(camera, true, 2).run();
        camera.state = null;
        // With a null state the same update opens nothing, so calls keeps only the first entry.
        new StateUpdateTask(camera, true, 2).run();
        assertEquals(List.of("open false"), calls);
        new StateUpdateTask(camera, false, 2).run();
        // A false update clears activeResuming.
        assertFalse(camera.activeResuming);

        ActiveControl control = new ActiveControl();
        control.updatePending = true;
        control.control = new CameraControl();
        // Running the executor's tasks inline makes each update take effect before run() returns.
        control.executor = Runnable::run;
        // A true update sets active and clears the pending flag.
        new StateUpdateTask(control, true, 3).run();
        assertTrue(control.active);
        assertFalse(control.updatePending);
        List<Throwable> failed = new ArrayList<>();
        // The completer takes the failure, which is added to failed.
        control.completer = failed::add;
        new StateUpdateTask(control, false, 3).run();
        // The second false update finds the completer already cleared, so failed still holds one
        // failure.
        new StateUpdateTask(control, false, 3).run();
        assertEquals("The camera control has became inactive.", failed.get(0).getMessage());
        assertEquals(1, failed.size());
        // The completer is cleared after the first failure, so the failure is reported only once.
        assertNull(control.completer);

        CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                calls.add("sequence " + sequenceId + " " + frameNumber);
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                calls.add("completed");
            }

            @Override
            public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                calls.add("progressed");
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                calls.add("failed");
            }
        };
        // The holder passes each capture callback on to the callback it wraps.
        CaptureCallbackHolder holder = new CaptureCallbackHolder(callback);
        // This task forwards onCaptureSequenceCompleted with sequence 4 and frame 9.
        new TunnelStartTask(holder, null, 4, 9L, 1).run();
        for (int action = 4; action <= 6; action++) {
            // Actions 4, 5 and 6 forward completed, progressed and failed, in that order.
            new UpdateInstaller(holder, null, null, null, action).run();
        }
        // The entry "open false" at the front comes from the camera section above.
        assertEquals(List.of("open false", "sequence 4 9", "completed", "progressed", "failed"), calls);

        List<Object> completed = new ArrayList<>();
        // Kind 1 ignores its argument, completes the completer with null and returns Unit.
        assertSame(kotlin.Unit.INSTANCE, new ScanResultCallback((ValueCompleter) completed::add, 1, null).invoke("ignored"));
        assertEquals(Arrays.asList((Object) null), completed);
    }

    @Test
    public void delegatedCallsCompleteOrFailTheCompleter() throws Exception {
        RuntimeException refused = new IllegalStateException("refused");
        // Handler and dispatcher alternate: the first two return null, the last two throw the same
        // exception.
        Object[] owners = {
            new MethodCallHandler((request, map) -> null), new MethodCallDispatcher((request, map) -> null),
            new MethodCallHandler((request, map) -> { throw refused; }), new MethodCallDispatcher((request, map) -> { throw refused; }),
        };
        for (int i = 0; i < owners.length; i++) {
            ResultCompleter completer = new ResultCompleter();
            // Kind 2 goes with the handlers at even indexes and kind 3 with the dispatchers at odd
            // ones.
            new UpdateInstaller(owners[i], new MethodCallRequest(), new java.util.HashMap<>(), completer, i % 2 == 0 ? 2 : 3).run();
            if (i < 2) {
                // A delegate that returns null completes the completer with null.
                assertNull(completer.get());
            } else {
                try {
                    completer.get();
                    throw new AssertionError("the completer did not fail");
                } catch (ExecutionException e) {
                    // The thrown exception is the cause itself, not a wrapped copy.
                    assertSame(refused, e.getCause());
                }
            }
        }
    }
}
