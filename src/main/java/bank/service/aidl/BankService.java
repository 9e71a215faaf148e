/*
 * Defines a Binder interface for four operations on a service, possibly in another process, with a
 * stub that hands out either a local implementation or a proxy. asInterface asks the binder for a
 * same-process object registered under the descriptor and otherwise wraps the binder in a proxy.
 * Each proxy method writes the descriptor token and its arguments into a Parcel, sends them with a
 * fixed transaction code, rethrows any exception the remote side reported, and reads the result.
 * The codes and the order of written values must match what the serving side reads.
 */
package bank.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BankService extends IInterface {//Service远程接口

   abstract class BankServiceStub extends Binder implements BankService {//Service远程接口存根

      public static BankService asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            // The descriptor must equal the one the service registers; otherwise the local lookup
            // fails and a proxy is used even in-process.
            IInterface localInterface = binder.queryLocalInterface("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
            return (localInterface instanceof BankService)?(BankService)localInterface:new BankServiceProxy(binder);
         }
      }



      private static final class BankServiceProxy implements BankService {//Service远程接口代理
         private IBinder remote;

         BankServiceProxy(IBinder binder) {
            remote = binder;
         }

         @Override
         public final IBinder asBinder() {
            return this.remote;
         }

         @Override
         public final boolean isAvailable() throws RemoteException{
            // Parcels come from a pool and are returned in the finally block, even when transact
            // or readException throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();


            boolean result;
            try {
               data.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
               // Flags of 0 make this a blocking two-way call that waits for the reply.
               this.remote.transact(4, data, reply, 0);
               // Rethrows an exception reported by the remote method before any result is read.
               reply.readException();
               // Booleans travel as ints, and any nonzero value is true.
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

		@Override
		public final byte[] transform(byte[] param) throws RemoteException {
		      Parcel data = Parcel.obtain();
		      Parcel reply = Parcel.obtain();
		      try {
		         data.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
		         data.writeByteArray(param);
		         this.remote.transact(2, data, reply, 0);
		         reply.readException();
		         return reply.createByteArray();
		      } finally {
		         reply.recycle();
		         data.recycle();
		      } 
		}

		@Override
		public final byte[] transformWithKey(byte[] param,String key)throws RemoteException {
		      Parcel data = Parcel.obtain();
		      Parcel reply = Parcel.obtain();

		      try {
		         data.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
		         data.writeByteArray(param);
		         // The key is written after the byte array, and the receiver must read them in
		         // that order.
		         data.writeString(key);
		         this.remote.transact(7, data, reply, 0);
		         reply.readException();
		         return reply.createByteArray();
		      } finally {
		         reply.recycle();
		         data.recycle();
		      } 
		}

		@Override
		public final boolean verifyCode(String param) throws RemoteException {
		      Parcel data = Parcel.obtain();
		      Parcel reply = Parcel.obtain();

		      boolean result;
		      try {
		         data.writeInterfaceToken("cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank");
		         data.writeString(param);
		         this.remote.transact(8, data, reply, 0);
		         reply.readException();
		         result = reply.readInt() != 0;
		      } finally {
		         reply.recycle();
		         data.recycle();
		      }

		      return result;
		}
      }
         
   }     
      
   public boolean isAvailable() throws RemoteException;

   public byte[] transform(byte[] param) throws RemoteException;

   public byte[] transformWithKey(byte[] param,String key)throws RemoteException;
	   
   public boolean verifyCode(String param) throws RemoteException;
	   

}
