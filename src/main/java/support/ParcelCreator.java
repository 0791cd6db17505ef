/*
 * Rebuilds ActivityResult or IntentSenderRequest objects from a Parcel. The kind chosen at
 * construction decides which type createFromParcel reads and which array newArray makes; every
 * kind other than 16 is handled as IntentSenderRequest.
 */
package support;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import app.intent.ActivityResult;
import app.intent.IntentSenderRequest;

/** Creator of kind 16, ActivityResult, or 17, IntentSenderRequest. */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final Object createFromParcel(Parcel parcel) {
        if (kind == 16) {
            return new ActivityResult(parcel);
        }
        // Read back in the order writeToParcel wrote: sender, fill-in intent, mask, values.
        IntentSender sender = parcel.readParcelable(IntentSender.class.getClassLoader());
        Intent fillInIntent = parcel.readParcelable(Intent.class.getClassLoader());
        int flagsMask = parcel.readInt();
        // The fourth int read is the flags values, which must come after the mask, the same order
        // the writer used.
        return new IntentSenderRequest(sender, fillInIntent, flagsMask, parcel.readInt());
    }

    @Override
    public final Object[] newArray(int size) {
        // Sizing by size gives arrays of nulls, as Parcelable.Creator requires.
        return kind == 16 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
