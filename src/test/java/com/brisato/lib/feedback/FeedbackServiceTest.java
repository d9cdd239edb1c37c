/*
 * Tests FeedbackServiceImpl against FeedbackDeviceService, whose binder Robolectric returns for
 * cn. Calls on fs either go straight to the service (events and motors) or are stored and later
 * sent by syncOnce as one Bundle per dataId. The service's static lists record what arrived, and
 * the DataListener records what fs reports back. setUp clears those lists because they are static
 * and outlive each test. Binding completes only when the main looper is idled, which bind() does.
 */
package com.brisato.lib.feedback;

import static com.brisato.lib.stubs.FeedbackDeviceService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.brisato.lib.controller.DataListener;
import com.brisato.lib.stubs.FeedbackDeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackServiceTest {
    Application app;
    ComponentName cn;
    FeedbackServiceImpl fs;
    /**
     * Each readiness report from setServiceListener, in order.
     */
    final List<Boolean> ready = new ArrayList<>();
    /**
     * Everything the DataListener receives, in arrival order; the first test reads entries by
     * index.
     */
    final List<Object> heard = new ArrayList<>();
    final DataListener listener = new DataListener() {
        public void onEventStarted(FeedbackEventData e) { heard.add(e); }
        public void onEventEnded(FeedbackEventData e) { heard.add(e); }
        public void onMotorData(FeedbackMotorData m) { heard.add(m); }
        public void onFeedbackData(FeedbackData d) { heard.add(d); }
    };

    @Before
    public void setUp() {
        sMotorCommands.clear(); sStartedEvents.clear(); sEndedEvents.clear(); sSentBundles.clear();
        app = RuntimeEnvironment.getApplication();
        cn = new ComponentName(app.getPackageName(), FeedbackDeviceService.class.getName());
        FeedbackDeviceService svc = Robolectric.buildService(FeedbackDeviceService.class).create().get();
        // From here on, any bindService to cn connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, svc.onBind(new Intent(ACTION)));
        fs = new FeedbackServiceImpl(app);
        fs.setServiceListener(ready::add);
    }

    void bind() {
        fs.bind();
        // Robolectric delivers onServiceConnected through the main looper, so the looper must be
        // idled before the service counts as enabled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drivesTheBoundServiceThroughTheBinder() {
        fs.setDataListener(listener);
        bind();
        assertEquals(Arrays.asList(true), ready);
        assertTrue(fs.isServiceEnable());
        // A second bind keeps the existing connection instead of opening another.
        bind();
        assertTrue(fs.isServiceEnable());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // These calls fill the 14 floats checked after syncOnce. 1 to 6 become accx to pz, 7 and 8
        // become yaw and pitch, 9 to 11 become vx to vz, and 12 to 14 become ax to az.
        fs.setPoseState(1, 1, 2, 3, 4, 5, 6);
        fs.setSpeed(1, 7, 8);
        fs.setSpeed(1, new float[] {9, 10, 11}, new float[] {12, 13, 14});
        // Both forms of startEvent reach the service at once. The first carries dataId, id and
        // scale, and the second carries its drives array.
        fs.startEvent(1, 5, 0.5f);
        fs.startEvent(1, 6, new float[] {0.1f, 0.2f}, 0.7f);
        Bundle e = sStartedEvents.get(0);
        assertEquals(1, e.getInt("dataId"));
        assertEquals(5, e.getInt("id"));
        assertEquals(0.5f, e.getFloat("scale"), 0);
        assertArrayEquals(new float[] {0.1f, 0.2f}, sStartedEvents.get(1).getFloatArray("drives"), 0);
        fs.endEvent(1, 5);
        assertArrayEquals(new int[] {1, 5}, sEndedEvents.get(0));
        // heard holds start 5, start 6 and end 5 at indexes 0 to 2, then the three motor calls,
        // then the synced data: seven entries in all.
        FeedbackEventData ended = (FeedbackEventData) heard.get(2);
        assertEquals(5, ended.id);
        assertFalse(ended.running);
        assertTrue(fs.startMotor(2, 1, 100));
        assertTrue(fs.startMotor(3, 0, 50, 0.4f));
        fs.stopMotor(2, 1);
        assertEquals(3, sMotorCommands.size());
        MotorCommand m = sMotorCommands.get(0);
        // Without a pwm argument the command carries 1.0. stopMotor sends type 1 with time 0.
        assertEquals("2 1 0 100 1.0", m.id + " " + m.direction + " " + m.type + " " + m.time + " " + m.pwm);
        m = sMotorCommands.get(1);
        assertEquals("3 0 0 50 0.4", m.id + " " + m.direction + " " + m.type + " " + m.time + " " + m.pwm);
        m = sMotorCommands.get(2);
        assertEquals("2 1 1 0", m.id + " " + m.direction + " " + m.type + " " + m.time);
        assertEquals(3, ((FeedbackMotorData) heard.get(4)).id);
        fs.syncOnce();
        // syncOnce sends one Bundle for dataId 1. Its events hold only event 6, because event 5
        // was ended.
        Bundle[] sent = sSentBundles.get(0);
        assertEquals(1, sent.length);
        float[] got = new float[14];
        String[] keys = "accx accy accz px py pz yaw pitch vx vy vz ax ay az".split(" ");
        for (int i = 0; i < 14; i++) got[i] = sent[0].getFloat(keys[i]);
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}, got, 0);
        Object[] events = sent[0].getParcelableArray("events", Bundle.class);
        assertEquals(1, events.length);
        assertEquals(6, ((Bundle) events[0]).getInt("id"));
        assertEquals(1, ((FeedbackData) heard.get(heard.size() - 1)).dataId);
        assertEquals(7, heard.size());
        // After unbind the service is disabled at once. A later bind is expected to open no
        // connection and to leave the readiness list unchanged.
        fs.unbind();
        assertFalse(fs.isServiceEnable());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        shadowOf(Looper.getMainLooper()).idle();
        int n = ready.size();
        bind();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(n, ready.size());
    }

    @Test
    public void noServiceInstalledIsNotReady() {
        // With the service removed, bindService resolves nothing. Readiness never turns true, and
        // startMotor returns false without sending a command.
        shadowOf(app.getPackageManager()).removeService(cn);
        bind();
        assertFalse(ready.contains(true));
        assertFalse(fs.isServiceEnable());
        assertFalse(fs.startMotor(1, 1, 10));
        assertTrue(sMotorCommands.isEmpty());
    }

    @Test
    public void startEventWhileUnboundRecordsOnlyTheDrivesForm() {
        fs.setDataListener(listener);
        fs.setPoseState(1, 1, 2, 3, 4, 5, 6);
        // While unbound, the scale form is dropped: the listener never sees it and it is never
        // sent. The drives form is reported and kept until the first sync delivers it in the
        // events array.
        fs.startEvent(1, 5, 0.5f);
        assertTrue(heard.isEmpty());
        fs.startEvent(1, 6, new float[] {1}, 0.7f);
        assertEquals(6, ((FeedbackEventData) heard.get(0)).id);
        bind();
        fs.syncOnce();
        assertTrue(sStartedEvents.isEmpty());
        Object[] events = sSentBundles.get(0)[0].getParcelableArray("events", Bundle.class);
        assertEquals(1, events.length);
        assertEquals(6, ((Bundle) events[0]).getInt("id"));
    }

    @Test
    public void dataIdZeroIsIgnored() {
        fs.setDataListener(listener);
        bind();
        // Every call with dataId 0 is ignored, so syncOnce sends an empty array and the listener
        // hears nothing.
        fs.setPoseState(0, 1, 2, 3, 4, 5, 6);
        fs.setSpeed(0, 7, 8);
        fs.setSpeed(0, new float[] {1, 2, 3}, null);
        fs.startEvent(0, 5, new float[] {1}, 0.5f);
        fs.endEvent(0, 5);
        fs.syncOnce();
        assertEquals(0, sSentBundles.get(0).length);
        assertTrue(sStartedEvents.isEmpty() && sEndedEvents.isEmpty() && heard.isEmpty());
    }

    @Test
    public void syncFeedbackDataWithoutDataListenerSendsNothing() {
        bind();
        FeedbackData[] data = {new FeedbackData(1)};
        // Without a DataListener, syncFeedbackData sends nothing. Once a listener is set, the same
        // data goes out as one batch.
        fs.syncFeedbackData(data);
        assertTrue(sSentBundles.isEmpty());
        fs.setDataListener(listener);
        fs.syncFeedbackData(data);
        assertEquals(1, sSentBundles.size());
    }
}
