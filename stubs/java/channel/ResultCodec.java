/*
 * Stand-in for the Flutter engine's method codec (see embedding.PluginActivityBase), in JSON: a call
 * is {"method":…,"args":…}, a success envelope [result], an error envelope [code, message, details].
 * Arguments arrive as Map, List, String, Boolean, Number or null.
 */
package channel;

import codec.CodecHolder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResultCodec {
    public ByteBuffer encodeMethodCall(String method, Object arguments) {
        try {
            return bytes(new JSONObject().put("method", method).put("args", arguments == null ? JSONObject.NULL : arguments));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ChannelHolder decodeMethodCall(CodecHolder channel, ByteBuffer message) {
        try {
            JSONObject call = new JSONObject(text(message));
            // Flutter's JSON codec hands args on as JSONObject or JSONArray; this stub converts
            // them to Map and List at every depth.
            return new ChannelHolder(channel, call.getString("method"), toJava(call.opt("args")));
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid method call", e);
        }
    }

    public ByteBuffer encodeSuccess(Object result) {
        return bytes(new JSONArray().put(JSONObject.wrap(result)));
    }

    public ByteBuffer encodeError(String errorCode, String errorMessage, Object errorDetails) {
        return bytes(new JSONArray().put(errorCode).put(JSONObject.wrap(errorMessage)).put(JSONObject.wrap(errorDetails)));
    }

    /** A reply envelope as sent: one element on success, three on error. */
    public JSONArray decodeEnvelope(ByteBuffer envelope) throws JSONException {
        // Flutter's JSON codec returns the result and throws FlutterException on an error
        // envelope; this stub returns the array either way.
        return new JSONArray(text(envelope));
    }

    private static ByteBuffer bytes(Object json) {
        return ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String text(ByteBuffer buffer) {
        return StandardCharsets.UTF_8.decode(buffer.duplicate()).toString();
    }

    private static Object toJava(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
