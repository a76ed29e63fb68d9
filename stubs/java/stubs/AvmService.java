/*
 * Stand-in for the head unit's stock AVM service (com.ts.avm/.AvmAndroidService): a binder with the
 * interface descriptor com.ts.avm.IAvmServiceInterface whose transaction 1 checks the caller's
 * interface token and replies no-exception then the camera state (1 available, 2 foreground,
 * 3 background, 4 disabled, 5 error). The state can be changed during a run. HeadUnit registers it.
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AvmService extends Binder {
    static final String DESCRIPTOR = "com.ts.avm.IAvmServiceInterface";
    private volatile int state = 1;

    public AvmService() { attachInterface(null, DESCRIPTOR); }

    /** Sets the camera state the next queries report. */
    public void setState(int state) { this.state = state; }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeInt(state);
        return true;
    }
}
