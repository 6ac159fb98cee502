/*
 * Writes and reads length-prefixed fields in a Parcel, each stored as a size int, a field id int,
 * then its data. beginField records where a field starts, writes a placeholder size, and
 * back-patches the previous field's size once the next one begins. skipToField walks forward over
 * these headers within start to end until it reaches the wanted id. createChild shares the three
 * maps and indents the prefix by two spaces.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.activity.g_2;

public final class ParcelWriter extends ParcelWriterBase {
    public final SparseIntArray positions = new SparseIntArray();
    public final Parcel parcel;
    public final int start;
    public final int end;
    public final String prefix;

    public int currentKey = -1;
    public int currentReadField = -1;
    public int position;


    public ParcelWriter(Parcel p) {
        this(p, p.dataPosition(), p.dataSize(), "", new k.b_2(), new k.b_2(), new k.b_2());
    }

    public ParcelWriter(Parcel parcel, int start, int end, String prefix, k.b_2 firstMap, k.b_2 secondMap, k.b_2 thirdMap) {
        super(firstMap, secondMap, thirdMap);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter createChild() {
        Parcel p = this.parcel;
        // A child starts at the parcel's current position; its end is the parent's end only while
        // the parent has not advanced, otherwise it is the parent's current position.
        return new ParcelWriter(p, p.dataPosition(),
            this.position == this.start ? this.end : this.position,
            g_2.concat(new StringBuilder(), this.prefix, "  "), this.firstMap, this.secondMap, this.thirdMap);
    }

    @Override
    public final boolean skipToField(int field) {
        while (true) {
            if (this.position >= this.end) {
                return this.currentReadField == field;
            }
            if (this.currentReadField == field) {
                return true;
            }
            // Ids are compared as strings, so field 10 sorts before 9; scanning stops once the
            // current id passes the wanted one in that order.
            if (String.valueOf(this.currentReadField).compareTo(String.valueOf(field)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(this.position);
            int size = this.parcel.readInt();
            this.currentReadField = this.parcel.readInt();
            this.position += size;
        }
    }

    @Override
    public final void beginField(int field) {
        int keyPos;
        if (this.currentKey >= 0) {
            // we need to jump back to field start, write field size, go back to end
            keyPos = this.positions.get(this.currentKey);
            int end = this.parcel.dataPosition();

            this.parcel.setDataPosition(keyPos);
            this.parcel.writeInt(end - keyPos);

            this.parcel.setDataPosition(end);
        }

        this.currentKey = field;
        this.positions.put(field, this.parcel.dataPosition());
        this.parcel.writeInt(0); // we don't know the size yet
        this.parcel.writeInt(field);
    }
}
