/*
 * Checks the Binder glue in BankService: asInterface wraps a binder that has no local interface in
 * a proxy. The proxy writes the interface token, the arguments and a transaction code into a
 * Parcel, which the onTransact here reads back. Service plays the bank side and records each call
 * by name and arguments, so the order and values the proxy sent can be compared. Replies, nulls
 * and exceptions travel through real Parcel code. Once attachInterface has run, asInterface hands
 * back the service itself.
 */
package bank.service.aidl;

import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.Parcel;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BankService through asInterface, over a real Binder/Parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class BankServiceTest {
  /**
   * Interface token the proxy must write first; enforceInterface throws on a mismatch.
   */
  private static final String DESCRIPTOR = "cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank";

  /** The bank service's side: a stub implementation; without attachInterface it looks remote. */
  static class Service extends BankService.BankServiceStub {
    /**
     * Records each call with its arguments so order and values can be checked.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * When set, every transaction answers with a SecurityException before any method runs.
     */
    boolean denied;

    public boolean isAvailable() { calls.add("isAvailable"); return true; }
    /**
     * Returns one byte, the first input byte plus one, e.g. {5, 9} gives {6}; null in gives null
     * out.
     */
    public byte[] transform(byte[] p) { calls.add("transform " + Arrays.toString(p)); return p == null ? null : new byte[] {(byte) (p[0] + 1)}; }
    /**
     * Returns the key followed by the input length as bytes, e.g. "K" and three bytes give "K3".
     */
    public byte[] transformWithKey(byte[] p, String k) { calls.add("withKey " + Arrays.toString(p) + " " + k); return (k + p.length).getBytes(); }
    public boolean verifyCode(String c) { calls.add("verifyCode " + c); return "1234".equals(c); }
    public IBinder asBinder() { return this; }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
      // Reading the token also moves the parcel past it, so the arguments read next line up.
      data.enforceInterface(DESCRIPTOR);
      if (denied) {
        // writeException marks the reply so the proxy rethrows it on the caller's side.
        reply.writeException(new SecurityException("denied " + code));
        return true;
      }
      reply.writeNoException();
      // Codes the proxy is expected to use: 2 transform, 4 isAvailable, 7 transformWithKey, 8
      // verifyCode; any other code returns false.
      switch (code) {
        case 2: reply.writeByteArray(transform(data.createByteArray())); return true;
        case 4: reply.writeInt(isAvailable() ? 7 : 0); return true; // any nonzero is true
        // Arguments are read in the order the proxy writes them: bytes, then key.
        case 7: reply.writeByteArray(transformWithKey(data.createByteArray(), data.readString())); return true;
        case 8: reply.writeInt(verifyCode(data.readString()) ? 1 : 0); return true;
        default: return false;
      }
    }
  }

  @Test
  public void proxyMarshalsEachCallWithItsCodeAndArguments() throws Exception {
    Service service = new Service();
    BankService bank = BankService.BankServiceStub.asInterface(service);
    // A binder with no local interface is wrapped, not cast, so the proxy is a separate object
    // whose binder is the service.
    assertNotSame(service, bank); // a proxy
    assertSame(service, bank.asBinder());

    assertTrue(bank.isAvailable());
    assertArrayEquals(new byte[] {6}, bank.transform(new byte[] {5, 9}));
    // A null array crosses as null, as "transform null" in the call log shows.
    assertNull(bank.transform(null));
    assertArrayEquals("K3".getBytes(), bank.transformWithKey(new byte[] {1, 2, 3}, "K"));
    assertTrue(bank.verifyCode("1234"));
    assertFalse(bank.verifyCode("0000"));
    assertEquals(Arrays.asList("isAvailable", "transform [5, 9]", "transform null", "withKey [1, 2, 3] K",
        "verifyCode 1234", "verifyCode 0000"), service.calls);
  }

  @Test
  public void serviceExceptionReachesTheCallerAndLocalOrNullBindersPassThrough() throws Exception {
    Service service = new Service();
    service.denied = true;
    try {
      // Code 4 is isAvailable's transaction, hence the message "denied 4".
      BankService.BankServiceStub.asInterface(service).isAvailable();
      fail("the service's exception must reach the caller");
    } catch (SecurityException expected) {
      assertEquals("denied 4", expected.getMessage());
    }
    // Denied before dispatch, so no method was recorded.
    assertTrue(service.calls.isEmpty());

    assertNull(BankService.BankServiceStub.asInterface(null));
    service.attachInterface(service, DESCRIPTOR); // in this process
    // After attaching, asInterface finds the local interface and returns the service with no
    // proxy.
    assertSame(service, BankService.BankServiceStub.asInterface(service));
  }
}
