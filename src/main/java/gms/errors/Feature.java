package gms.errors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Equality, hashing and parceling all use the effective version from getVersion, not the raw
 * fields.
 */
public class Feature extends AbstractSafeParcelable {
  // Creator for parcelables
  public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();

  /**
   * The name of the feature.
   */
  private final String name;

  /**
   * <b>@Deprecated</b> Legacy version, used when {@link #version} is -1.
   */
  @Deprecated
  private final int legacyVersion;

  /**
   * The version, or -1 to fall back to the legacy version.
   */
  private final long version;

  /**
   * Creates a new feature definition.
   *
   * @param name          The name of the feature.
   * @param legacyVersion <b>@Deprecated</b> Legacy version, used when version is -1.
   * @param version       The version, or -1 to fall back to the legacy version.
   */
  public Feature(String name, int legacyVersion, long version) {
    this.name = name;
    this.legacyVersion = legacyVersion;
    this.version = version;
  }

  public String getName()
  {
    return name;
  }

  public long getVersion() {
    long versionValue = version;
    // With version -1 the legacy value is used: Feature("x", 3, -1) reports 3, while Feature("x",
    // 3, 7) reports 7.
    return versionValue == -1 ? legacyVersion : versionValue;
  }

  public boolean equals(Object obj) {
    if ((obj instanceof Feature)) {
      Feature feature = (Feature)obj;
      // Names may both be null. Because effective versions are compared, Feature("x", 3, -1)
      // equals Feature("x", 0, 3).
      return (((getName() != null) && (getName().equals(feature.getName()))) || ((getName() == null) && (feature.getName() == null))) && (getVersion() == feature.getVersion());
    }

    return false;
  }

  public int hashCode()
  {
    return Objects.hashCode(getName(), getVersion());
  }

  public String toString()
  {
    Objects.ToStringHelper helper = Objects.toStringHelper(this);
    helper.add("name", getName());
    helper.add("version", getVersion());
    return helper.toString();
  }

  public void writeToParcel(Parcel parcel, int flags) {
    int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 1, getName(), false);
    // Field 2 carries the raw legacy value and field 3 the effective version, which is -1 only
    // when legacyVersion is -1.
    SafeParcelWriter.writeInt(parcel, 2, legacyVersion);
    SafeParcelWriter.writeLong(parcel, 3, getVersion());
    SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
  }
}
