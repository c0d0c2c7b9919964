package gms.errors;

import android.os.RemoteException;
import android.util.Log;

import b.b.a.a.c.a_2;
import b.b.a.a.c.b_2;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.o0;
import com.google.android.gms.common.internal.p0;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertificateHash extends p0 {
  private int hashValue;

  /**
   * Constructs the certificate using the given byte array.
   * @param bytes The certificate bytes, must be 25 bytes long.
   */
  protected CertificateHash(byte[] bytes)
  {
    // Anything other than exactly 25 bytes fails with IllegalArgumentException.
    Preconditions.checkArgument(bytes.length == 25);
    // The hash is fixed from the constructor bytes, so getCertificateBytes must return the same
    // bytes, or equals and hashCode disagree.
    hashValue = Arrays.hashCode(bytes);
  }

  protected static byte[] toLatin1Bytes(String str)
  {
    try {
      // Java platforms always support ISO-8859-1, so the catch only guards an impossible case.
      return str.getBytes("ISO-8859-1");
    }
    catch (UnsupportedEncodingException unsupported) {
      throw new AssertionError(unsupported);
    }
  }

  public final a_2 N()
  {
    return b_2.h(getCertificateBytes());
  }

  /**
   * Get the binary representation of the certificate.
   * @return The certificate.
   */
  abstract byte[] getCertificateBytes();

  /**
   * Determine equality by unwrapping the other object's certificate bytes.
   * @param that Object to test for equality with.
   * @return True if {@code that} unwraps to an array of bytes that is equal to this object's.
   */
  public boolean equals(Object that)
  {
    if ((that == null) || (!(that instanceof o0))) {
      return false;
    }
    try {
      o0 hash = (o0)that;
      // Comparing hashes first rejects most mismatches before the certificate bytes are fetched.
      if (hash.d0() != hashCode()) {
        return false;
      } else {
        a_2 certificate = hash.N();
        if (certificate == null) {
          return false;
        } else {
          return java.util.Arrays.equals(getCertificateBytes(), (byte[]) b_2.e(certificate));
        }
      }
    } catch (RemoteException remote) {
      // A remote failure is logged and treated as unequal.
      Log.e("GoogleCertificates", "Failed to get Google certificates from remote", remote);
      return false;
    }
  }

  public final int d0()
  {
    return hashCode();
  }

  public int hashCode()
  {
    return hashValue;
  }
}
