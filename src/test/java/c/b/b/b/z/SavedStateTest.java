/*
 * Checks that a_2 can be read from a parcel written by hand, written back, and read again through
 * its CREATOR with a class loader, keeping both keyed bundles.
 */
package c.b.b.b.z;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    @Test
    public void twoEntriesSurviveAParcelRoundTrip() {
        Bundle first = new Bundle();
        first.putString("text", "one");
        Bundle second = new Bundle();
        second.putInt("number", 2);
        Parcel in = Parcel.obtain();
        // The writes follow the order in which the test expects createFromParcel to read them: a
        // null parcelable, an entry count, the key array, then the bundle array.
        in.writeParcelable(null, 0);
        // The count 2 matches the two keys and the two bundles written next.
        in.writeInt(2);
        in.writeStringArray(new String[] {"first", "second"});
        in.writeTypedArray(new Bundle[] {first, second}, 0);
        // Rewinds the parcel before reading; otherwise reading would start at the end of the
        // written data.
        in.setDataPosition(0);
        a_2 state = a_2.CREATOR.createFromParcel(in);

        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        // Rewinds again so that the second read sees what writeToParcel just produced.
        out.setDataPosition(0);
        a_2 copy = ((android.os.Parcelable.ClassLoaderCreator<a_2>) a_2.CREATOR).createFromParcel(out, getClass().getClassLoader());

        // Each key must come back paired with the bundle at the same position: "first" with the
        // text bundle, "second" with the number bundle.
        assertEquals(2, copy.d.size());
        assertEquals("one", copy.d.get("first").getString("text"));
        assertEquals(2, copy.d.get("second").getInt("number"));
    }
}
