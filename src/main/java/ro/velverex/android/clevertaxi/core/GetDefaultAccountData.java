/*
 * Fills the still-empty contact fields in Repository from data on the device. It fetches an email
 * with UserEmailFetcher and finds a contact that has that email. From that contact it reads the
 * structured name and its first phone. Any exception during these lookups is ignored, leaving the
 * local values empty. Only repository fields that are still empty are set, so values the user
 * already entered are kept, and the SIM line number takes priority over the contact's phone.
 */
package ro.velverex.android.clevertaxi.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

public class GetDefaultAccountData {
	private static Repository repository = Repository.getInstance();
	public static void getDefaultAccountData(final Context mContext){	
		// Empty defaults mean a failed lookup leaves nothing to copy; values read from cursors may
		// be null, hence the null checks below.
		String email="", firstname="", lastname="";
		String middlename="";
		String phone="";
		try {
			email = UserEmailFetcher.getEmail(mContext);
			ContentResolver cr = mContext.getContentResolver();
		    // Matches email rows against the fetched address; only the first matching row's
		    // contact is used.
		    Cursor emailCur = cr.query(
		      ContactsContract.CommonDataKinds.Email.CONTENT_URI,
		      null,
		      ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?", 
		      new String[]{email}, 
		      null ); 
		    if (emailCur.moveToFirst()) {  
		    String contactID = emailCur.getString(emailCur.getColumnIndex( ContactsContract.CommonDataKinds.Email.CONTACT_ID ));
	            String[] projection    = new String[] {
	                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
	                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
	                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME};

	            // Limits Data rows to this contact and to the structured-name type, since the same
	            // contact id also appears on its email and phone rows.
	            String where = ContactsContract.Data.CONTACT_ID
	              + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
	            String[] whereParameters = new String[]{contactID, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
	            Cursor names = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, whereParameters, null);
	            if (names.moveToFirst()) {
	            	firstname = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
	            	lastname = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
	            	middlename = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
	            	// Only the first phone row of the contact is read.
	            	Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = " + contactID, null, null);
	      		    if (phones.moveToFirst())
	      		    	phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	      		    phones.close();
	            }
	            names.close();
	        }
		    emailCur.close();
		} catch (VerifyError e){
		} catch (Exception e) {}
		
		// The middle name is appended to the first name, e.g. given "Ion" and middle "Paul" gives
		// "Ion Paul".
		if (repository.firstName.equals("")) {
			if(firstname!=null) repository.firstName = firstname;
  		  	if(middlename!=null&&!middlename.equals("")) repository.firstName+=" "+middlename;
		}
		if (repository.lastName.equals("")&&lastname!=null) {
			repository.lastName = lastname;
		}
		// The phone is looked up only when the repository has none.
		if(repository.phone.equals("")){
			TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    String myNumber = "";
		    if(mTelephonyMgr!=null) {
		    	myNumber = mTelephonyMgr.getLine1Number();
		    }
		    // The SIM line number, when the device knows it, replaces the contact phone.
		    if(myNumber!=null && !myNumber.equals("")) phone = myNumber;
		    if(phone!=null)
		    	repository.phone = phone;
		}
		
		// Email is filled only when empty; a null from the fetcher leaves it unchanged.
		if(repository.email.equals("")&&email!=null)
			repository.email = email;
	}
}
