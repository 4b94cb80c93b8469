/*
 * Builds one log entry as a JSON object: each setter writes a key into mJsonObject through the
 * assertJsonPut helpers, and each getter reads it back through helpers that turn a missing or
 * mistyped key into null. The throwable and the UUID are held in plain fields, while the throwable
 * is also flattened into a name string and a string array of stack frames inside the JSON. Key
 * pairs from setField go into a nested data object that is created on first use. getData exposes
 * the whole object so callers can serialise the entry.
 */
package com.garlaro.cnl.android.qaccelerator;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogMessage {

    private static final String MESSAGE_FIELD = "message";
    private static final String VALUE_FIELD = "value";
    private static final String CLASS_NAME_FIELD = "className";
    private static final String METHOD_NAME_FIELD = "methodName";
    private static final String LINE_NUMBER_FIELD = "lineNumber";
    private static final String TIMESTAMP_FIELD = "timeStamp";
    private static final String THROWALBE_NAME = "throwableName";
    private static final String THROWABLE_STACK_FIELD = "throwableStack";
    private static final String HEAP_USEAGE_FIELD = "heapUsage";
    private static final String LOG_TYPE_FIELD = "logType";
    private static final String DATA_OBJECT_FIELD = "data";

    /**
     * Kept alongside its JSON copy so getThrowable returns the original object; the JSON only
     * holds its toString and its frame strings.
     */
    private Throwable mThrowable;

    private UUID mUUID;

    /**
     * Backing store for every JSON-based field; getData returns this same instance, so later
     * setter calls change what a caller already holds.
     */
    protected JSONObject mJsonObject = new JSONObject();

    /*
     * Setters and getters
     */

    public void setMessage(String message) {
        assertJsonPut(MESSAGE_FIELD, message);
    }

    public String getMessage() {
        return assertJsonGetString(MESSAGE_FIELD);
    }

    public void setValue(String value) {
        assertJsonPut(VALUE_FIELD, value);
    }

    public String getValue() {
        return assertJsonGetString(VALUE_FIELD);
    }

    public void setClassName(String className) {
        assertJsonPut(CLASS_NAME_FIELD, className);
    }

    public String getClassName() {
        return assertJsonGetString(CLASS_NAME_FIELD);
    }

    public void setMethodName(String methodName) {
        assertJsonPut(METHOD_NAME_FIELD, methodName);
    }

    public String getMethodName() {
        return assertJsonGetString(METHOD_NAME_FIELD);
    }

    public void setLineNumber(int lineNumber) {
        assertJsonPut(LINE_NUMBER_FIELD, lineNumber);
    }

    public Integer getLineNumber() {
        // Boxed Integer so an absent line number comes back as null instead of 0.
        return assertJsonGetInt(LINE_NUMBER_FIELD);
    }

    public void setTimestamp(long timestamp) {
        assertJsonPut(TIMESTAMP_FIELD, timestamp);
    }

    public Long getTimestamp() {
        return assertJsonGetLong(TIMESTAMP_FIELD);
    }

    public void setThrowable(Throwable throwable) {
        mThrowable = throwable;

        if (throwable != null) {
            assertJsonPut(THROWALBE_NAME, throwable.toString());
            assertJsonPut(THROWABLE_STACK_FIELD, convertStackTraceToJSONArray(throwable.getStackTrace()));
        }
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    public void setHeapUsage(int heapUsage) {
        assertJsonPut(HEAP_USEAGE_FIELD, heapUsage);
    }

    public int getHeapUsage() {
        // Unlike the other getters, optInt yields 0 rather than null when heap usage was never
        // set.
        return mJsonObject.optInt(HEAP_USEAGE_FIELD);
    }

    public void setField(String key, String field) {
        assertJsonPutInData(key, field);
    }

    public void setType(QA.LogType logType) {
        assertJsonPut(LOG_TYPE_FIELD, logType.toString());
    }

    public QA.LogType getType() {
        return QA.LogType.valueOf(assertJsonGetString(LOG_TYPE_FIELD));
    }

    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

    public UUID getUUID() {
        return mUUID;
    }

    public JSONObject getData() {
        return mJsonObject;
    }

    /*
     * Utilities
     */

    private JSONArray convertStackTraceToJSONArray(StackTraceElement[] stackTraceElements) {
        // One string per frame, in the order getStackTrace gave them, so index 0 is the innermost
        // frame.
        JSONArray jsonArray = new JSONArray();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            jsonArray.put(stackTraceElement.toString());
        }
        return jsonArray;
    }

    /**
     * Any JSONException from put is swallowed here and in the other overloads, so setters never
     * throw to the logging caller.
     */
    private void assertJsonPut(String key, String value) {
        try {
            mJsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Reuses the nested data object if it already exists, so repeated setField calls accumulate
     * keys; setting the same key twice keeps the last value.
     */
    private void assertJsonPutInData(String key, String field) {
        try {
            final JSONObject dataObject;

            if (!mJsonObject.has(DATA_OBJECT_FIELD)) {
                dataObject = new JSONObject();
                mJsonObject.put(DATA_OBJECT_FIELD, dataObject);
            } else {
                dataObject = mJsonObject.getJSONObject(DATA_OBJECT_FIELD);
            }

            dataObject.put(key, field);
        } catch (JSONException e) {}
    }

    private void assertJsonPut(String key, int value) {
        try {
            mJsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Receives the JSONArray of stack frames from setThrowable, since no narrower overload matches
     * that type.
     */
    private void assertJsonPut(String key, Object value) {
        try {
            mJsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

    private void assertJsonPut(String key, long value) {
        try {
            mJsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * getString throws when the key is missing, which is mapped to null here; the Int and Long
     * variants below do the same.
     */
    private String assertJsonGetString(String key) {
        try {
            return mJsonObject.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    private Integer assertJsonGetInt(String key) {
        try {
            return mJsonObject.getInt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    private Long assertJsonGetLong(String key) {
        try {
            return mJsonObject.getLong(key);
        } catch (JSONException e) {
            return null;
        }
    }

}
