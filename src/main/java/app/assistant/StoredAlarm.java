/*
 * An immutable value for one stored alarm: an integer id, a due time in milliseconds, and title,
 * description, phone number and contact name strings. equals, hashCode and toString cover all six
 * fields, so instances with equal values behave as the same key in hash maps and sets.
 */
package app.assistant;

import app.messaging.HashMixer;

import kotlin.jvm.internal.Intrinsics;

public final class StoredAlarm {
    public final int id;
    public final long dueAtMillis;
    public final String title;
    public final String description;
    public final String phoneNumber;
    public final String contactName;

    public StoredAlarm(int id, long dueAtMillis, String title, String description, String phoneNumber, String contactName) {
        this.id = id;
        this.dueAtMillis = dueAtMillis;
        this.title = title;
        this.description = description;
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
    }

    @Override
    public int hashCode() {
        // Seeds with id * 31 plus the hash of dueAtMillis, multiplies by 31, then folds in title,
        // description and phoneNumber in turn through HashMixer.mixHash. contactName is added last
        // by calling hashCode() on it directly, so contactName must be non-null here, although
        // equals accepts nulls through Intrinsics.areEqual.
        return this.contactName.hashCode() + HashMixer.mixHash(HashMixer.mixHash(HashMixer.mixHash((Long.hashCode(this.dueAtMillis) + (Integer.hashCode(this.id) * 31)) * 31, 31, this.title), 31, this.description), 31, this.phoneNumber);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoredAlarm)) {
            return false;
        }
        StoredAlarm storedAlarm = (StoredAlarm) other;
        // id and dueAtMillis are compared directly. The four strings go through Intrinsics.areEqual.
        if (this.id != storedAlarm.id || this.dueAtMillis != storedAlarm.dueAtMillis || !Intrinsics.areEqual(this.title, storedAlarm.title) || !Intrinsics.areEqual(this.description, storedAlarm.description) || !Intrinsics.areEqual(this.phoneNumber, storedAlarm.phoneNumber) || !Intrinsics.areEqual(this.contactName, storedAlarm.contactName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "StoredAlarm(id=" + this.id + ", dueAtMillis=" + this.dueAtMillis + ", title=" + this.title + ", description=" + this.description + ", phoneNumber=" + this.phoneNumber + ", contactName=" + this.contactName + ")";
    }
}
