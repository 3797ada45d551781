/*
 * Binder interface for wrapped objects passed between processes under the descriptor
 * "com.google.android.gms.dynamic.IObjectWrapper". Stub is the receiving side and Proxy the
 * calling side.
 */
package wrapper;

import android.os.IBinder;
import android.os.IInterface;
import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzb;

public interface IObjectWrapper extends IInterface {
  public static class Stub extends zzb implements IObjectWrapper {

    public Stub() {
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }

    /**
     * Returns null for a null binder. If the binder lives in this process and implements the
     * interface, the local object is returned; otherwise a Proxy wraps the remote binder.
     */
    public static IObjectWrapper asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (iin instanceof IObjectWrapper) {
        return (IObjectWrapper) iin;
      }
      return new Proxy(obj);
    }

    public static final class Proxy extends zza implements IObjectWrapper {
      Proxy(IBinder remote) {
        super(remote, "com.google.android.gms.dynamic.IObjectWrapper");
      }
    }
  }
}
