package androidx.activity.result;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A raw result, kept until a callback registers for it: i is the data and h the result code.
 */
public final class b_2 implements Parcelable {
    public final Intent i;
    public final int h;

    public b_2(Intent i, int h) {
        this.i = i;
        this.h = h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(i, flags);
        dest.writeInt(h);
    }

    public static final Creator<b_2> CREATOR = new Creator<b_2>() {
        @Override
        public b_2 createFromParcel(Parcel source) {
            Intent data = source.readParcelable(Intent.class.getClassLoader());
            return new b_2(data, source.readInt());
        }

        @Override
        public b_2[] newArray(int size) {
            return new b_2[size];
        }
    };
}
