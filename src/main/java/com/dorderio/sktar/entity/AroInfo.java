package com.dorderio.sktar.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * An AR content (ARO) that was viewed: one row of the "aro" table. Every String field is a
 * column of the same name and travels in the parcel.
 */
public class AroInfo implements Parcelable {

    public String aroId;
    public String aroType;
    public String aroName;
    public String aroURL;
    public String thumbnailURL;
    public String duration;
    public String linkAddress;
    public String linkMessage;
    public String snsMessage;
    public String comment;
    public String updateTime;
    public String isSaveHistory;
    public String displayText;
    public String openLinkMode;
    public String album;
    public String sendTime;
    public String songName;
    public String artist;
    public String imageNames;
    public String markerId;
    public String lastPlayTime;
    public String isShare;
    public String isPublic;
    public String isDelete;
    public String sendFlag;
    public String pushCount;
    public String unreadPushCount;
    public String bownow;
    public String gps;
    public String stanlly;

    /** The String fields, which are the columns of the "aro" table and the parcel's content */
    public static final Field[] FIELDS;

    static {
        ArrayList<Field> fields = new ArrayList<Field>();
        for (Field field : AroInfo.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        FIELDS = fields.toArray(new Field[fields.size()]);
    }

    public static final Creator<AroInfo> CREATOR = new Creator<AroInfo>() {

        @Override
        public AroInfo createFromParcel(Parcel source) {
            AroInfo aroInfo = new AroInfo();
            for (Field field : FIELDS) {
                aroInfo.set(field, source.readString());
            }
            return aroInfo;
        }

        @Override
        public AroInfo[] newArray(int size) {
            return new AroInfo[size];
        }
    };

    /**
     * Reads a String field.
     */
    public String get(Field field) {
        try {
            return (String) field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a String field.
     */
    public void set(Field field, String value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (Field field : FIELDS) {
            dest.writeString(get(field));
        }
    }

    /**
     * Two AroInfo are the same content when their aroId match, so a bare instance that carries
     * only aroId removes its entry from a list.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AroInfo && TextUtils.equals(aroId, ((AroInfo) o).aroId);
    }

    @Override
    public int hashCode() {
        return aroId == null ? 0 : aroId.hashCode();
    }
}
