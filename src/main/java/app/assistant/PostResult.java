/*
 * A value holder for an outcome made of a success flag, body, code and message, with equals,
 * hashCode and toString over all four. The mask argument lets callers omit strings: bits 2, 4 and
 * 8 replace body, code and message with empty strings. toJson produces only the error form.
 */
package app.assistant;

import app.messaging.HashMixer;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostResult {
    public final boolean ok;
    public final String body;
    public final String code;
    public final String message;

    /**
     * Bit 1 is not read, so ok is always kept as passed. For example, mask 6 empties body and code
     * and keeps message.
     */
    public PostResult(boolean ok, String body, String code, String message, int mask) {
        body = (mask & 2) != 0 ? "" : body;
        code = (mask & 4) != 0 ? "" : code;
        message = (mask & 8) != 0 ? "" : message;
        this.ok = ok;
        this.body = body;
        this.code = code;
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PostResult) || this.ok != ((PostResult) other).ok || !this.body.equals(((PostResult) other).body) || !this.code.equals(((PostResult) other).code) || !this.message.equals(((PostResult) other).message)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.message.hashCode() + HashMixer.mixHash(HashMixer.mixHash(Boolean.hashCode(this.ok) * 31, 31, this.body), 31, this.code);
    }

    @Override
    public String toString() {
        return "PostResult(ok=" + this.ok + ", body=" + this.body + ", code=" + this.code + ", message=" + this.message + ")";
    }

    public String toJson() throws JSONException {
        // ok is written as false whatever this.ok holds, and body is left out.
        String json = new JSONObject().put("ok", false).put("code", this.code).put("message", this.message).toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }
}
