/*
 * Carries an activity's result code and an optional data Intent, and moves them through a Parcel.
 * writeToParcel writes the code, then a 0/1 presence flag, then the Intent itself, and the Parcel
 * constructor reads them back in that same order.
 */
package app.intent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import support.ParcelCreator;

public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelCreator(16);
    public final Intent data;
    public final int resultCode;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
        int code = this.resultCode;
        // -1 prints as RESULT_OK and 0 as RESULT_CANCELED; any other code, such as 5, prints as
        // its number.
        sb.append(code != -1 ? code != 0 ? String.valueOf(code) : "RESULT_CANCELED" : "RESULT_OK");
        sb.append(", data=");
        sb.append(this.data);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.resultCode);
        Intent intent = this.data;
        // The flag tells the reader whether an Intent follows, so a null data field round-trips as
        // null.
        parcel.writeInt(intent == null ? 0 : 1);
        if (intent != null) {
            intent.writeToParcel(parcel, flags);
        }
    }

    public ActivityResult(Parcel parcel) {
        this.resultCode = parcel.readInt();
        this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }
}
