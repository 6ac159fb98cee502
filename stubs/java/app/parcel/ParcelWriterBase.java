// Stand-in for androidx.versionedparcelable's VersionedParcel (no registry serves it).
package app.parcel;

public abstract class ParcelWriterBase {
    public final k.b_2 firstMap;
    public final k.b_2 secondMap;
    public final k.b_2 thirdMap;

    public ParcelWriterBase(k.b_2 firstMap, k.b_2 secondMap, k.b_2 thirdMap) {
        this.firstMap = firstMap;
        this.secondMap = secondMap;
        this.thirdMap = thirdMap;
    }

    public abstract ParcelWriterBase createChild();

    public abstract boolean skipToField(int field);

    public abstract void beginField(int field);
}
