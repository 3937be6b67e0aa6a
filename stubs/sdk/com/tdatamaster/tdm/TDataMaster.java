package com.tdatamaster.tdm;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the reporting SDK that the diagnostics find by reflection (an outside SDK, not
 * rebuilt): it keeps and logs every event and binary it is given.
 */
public class TDataMaster {
    private static final String TAG = "TDM";
    private static final TDataMaster sInstance = new TDataMaster();

    public static class Event {
        public final int srcId;
        public final String name;
        public final Map<String, String> values;

        Event(int srcId, String name, Map<String, String> values) {
            this.srcId = srcId;
            this.name = name;
            this.values = values;
        }
    }

    public static class Binary {
        public final int srcId;
        public final String name;
        public final byte[] data;

        Binary(int srcId, String name, byte[] data) {
            this.srcId = srcId;
            this.name = name;
            this.data = data;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<Binary> binaries = new CopyOnWriteArrayList<>();
    private final String uid = UUID.randomUUID().toString();

    public static TDataMaster getInstance() {
        return sInstance;
    }

    public String getTDMUID() {
        return uid;
    }

    public void reportEvent(int srcId, String name, Map<String, String> values) {
        Log.i(TAG, "event " + srcId + " " + name + " " + values);
        events.add(new Event(srcId, name, new HashMap<>(values)));
    }

    public void reportBinary(int srcId, String name, byte[] data, int length) {
        Log.i(TAG, "binary " + srcId + " " + name + " (" + length + " bytes)");
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        binaries.add(new Binary(srcId, name, copy));
    }
}
