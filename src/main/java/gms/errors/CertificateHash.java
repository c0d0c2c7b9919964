package gms.errors;

import android.os.RemoteException;
import android.util.Log;

import android.os.Binder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import com.google.android.gms.common.internal.Preconditions;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertificateHash extends Binder implements ICertData {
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

  public final IObjectWrapper getBytesWrapped()
  {
    return ObjectWrapper.wrap(getCertificateBytes());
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
    if ((that == null) || (!(that instanceof ICertData))) {
      return false;
    }
    try {
      ICertData hash = (ICertData)that;
      // Comparing hashes first rejects most mismatches before the certificate bytes are fetched.
      if (hash.getHashCode() != hashCode()) {
        return false;
      } else {
        IObjectWrapper certificate = hash.getBytesWrapped();
        if (certificate == null) {
          return false;
        } else {
          return java.util.Arrays.equals(getCertificateBytes(), (byte[]) ObjectWrapper.unwrap(certificate));
        }
      }
    } catch (RemoteException remote) {
      // A remote failure is logged and treated as unequal.
      Log.e("GoogleCertificates", "Failed to get Google certificates from remote", remote);
      return false;
    }
  }

  public final int getHashCode()
  {
    return hashCode();
  }

  public int hashCode()
  {
    return hashValue;
  }
}
