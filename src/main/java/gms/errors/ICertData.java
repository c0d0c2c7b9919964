/*
 * Both getters declare RemoteException, so every caller has to handle a failed remote call.
 */
package gms.errors;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * A certificate that CertificateHash compares with: its bytes, wrapped, and its hash code.
 */
interface ICertData {
  IObjectWrapper getBytesWrapped() throws RemoteException;

  int getHashCode() throws RemoteException;
}
