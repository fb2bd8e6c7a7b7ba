/*
 * Saved view state that carries a map from string keys to Bundles alongside the superclass state,
 * and writes it to and reads it from a Parcel. The Parcel layout is the superclass state, then the
 * entry count, then the key array, then the Bundle array. The constructor must read these in the
 * same order writeToParcel writes them. CREATOR builds instances for the Parcelable system and
 * passes the class loader when one is given.
 */
package c.b.b.b.z;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class a_2 extends AbsSavedState {
  public static final Parcelable.Creator<a_2> CREATOR = new Parcelable.ClassLoaderCreator<a_2>() {
    @Override
    public a_2 createFromParcel(Parcel in) {
      return new a_2(in, null, null);
    }

    @Override
    public a_2 createFromParcel(Parcel in, ClassLoader loader) {
      return new a_2(in, loader, null);
    }

    @Override
    public a_2[] newArray(int size) {
      return new a_2[size];
    }
  };

  public final SimpleArrayMap<String, Bundle> d;

  public a_2(Parcel source, ClassLoader loader, Object unused) {
    super(source, loader);
    int size = source.readInt();
    String[] keys = new String[size];
    source.readStringArray(keys);
    Bundle[] states = new Bundle[size];
    source.readTypedArray(states, Bundle.CREATOR);
    // Keys and states are paired by index, and a repeated key keeps the later Bundle.
    d = new SimpleArrayMap<String, Bundle>(size);
    for (int i = 0; i < size; i++) {
      d.put(keys[i], states[i]);
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(getSuperState(), flags);
    final int size = d.size();
    dest.writeInt(size);
    String[] keys = new String[size];
    Bundle[] states = new Bundle[size];
    for (int i = 0; i < size; i++) {
      keys[i] = d.keyAt(i);
      states[i] = d.valueAt(i);
    }
    dest.writeStringArray(keys);
    dest.writeTypedArray(states, 0);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ExtendableSavedState{");
    sb.append(Integer.toHexString(System.identityHashCode(this)));
    sb.append(" states=");
    sb.append(d);
    sb.append("}");
    return sb.toString();
  }
}
