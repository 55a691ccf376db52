/*
 * Holds one walk's timing and details and carries them between components as a Parcelable. A walk
 * counts as started once walkStartTime is positive, and it stays in progress until the wall clock
 * reaches walkEndTime; both are milliseconds since the epoch. reset zeroes both times, which
 * returns the state to not started.
 */
package com.jalvaren.help911.walksafely;

import android.os.Parcel;
import android.os.Parcelable;

public class WalkSafelyState implements Parcelable {
    private int selectedWalkLengthIndex = 14;
    private String uuid;
    private long walkStartTime;
    private long walkEndTime;
    private String walkDescription = "";

    public int getSelectedWalkLengthIndex() {
        return selectedWalkLengthIndex;
    }

    public void setSelectedWalkLengthIndex(int selectedWalkLengthIndex) {
        this.selectedWalkLengthIndex = selectedWalkLengthIndex;
    }

    public String getWalkDescription() {
        return walkDescription;
    }

    public long getWalkStartTime() {
        return walkStartTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isWalkStarted() {
        return walkStartTime > 0;
    }

    public boolean isWalkEnded() {
        // Once a walk has started, ended and in progress are exact opposites at any moment, and
        // before the start both are false.
        return System.currentTimeMillis() >= walkEndTime && isWalkStarted();
    }

    /**
     * The end time is absolute, not a duration: for a ten minute walk, pass the current time plus
     * 600000.
     */
    public void start(long walkEndTime) {
        walkStartTime = System.currentTimeMillis();
        this.walkEndTime = walkEndTime;
    }

    public boolean isWalkInProgress() {
        return isWalkStarted() && System.currentTimeMillis() < walkEndTime;
    }

    public void setWalkStartTime(long walkStartTime) {
        this.walkStartTime = walkStartTime;
    }

    public void setWalkEndTime(long walkEndTime) {
        this.walkEndTime = walkEndTime;
    }

    public long getTimeLeftInMs() {
        // Clamps to zero, so callers never get a negative value once the end time has passed. For
        // example, 90000 ms before the end it returns 90000.
        if (!isWalkInProgress()) {
            return 0l;
        }
        return walkEndTime - System.currentTimeMillis();
    }

    public void setWalkDescription(String walkDescription) {
        this.walkDescription = walkDescription;
    }

    public void reset() {
        walkStartTime = walkEndTime = 0l;
    }

    public long getWalkEndTime() {
        return walkEndTime;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order of fields here must match the reads in createFromParcel exactly, since a
        // parcel carries no field names.
        parcel.writeString(this.uuid);
        parcel.writeLong(this.walkStartTime);
        parcel.writeLong(this.walkEndTime);
        parcel.writeInt(this.selectedWalkLengthIndex);
        parcel.writeString(this.walkDescription);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WalkSafelyState> CREATOR
            = new Parcelable.Creator<WalkSafelyState>() {
        public WalkSafelyState createFromParcel(Parcel in) {
            WalkSafelyState result = new WalkSafelyState();
            result.setUuid(in.readString());
            result.setWalkStartTime(in.readLong());
            result.setWalkEndTime(in.readLong());
            result.setSelectedWalkLengthIndex(in.readInt());
            result.setWalkDescription(in.readString());
            return result;
        }

        public WalkSafelyState[] newArray(int size) {
            return new WalkSafelyState[size];
        }
    };
}
