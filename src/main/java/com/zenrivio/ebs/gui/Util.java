/*
 * Validates user input and compares dates, as static helpers. Each validator returns true when the
 * value is null or acceptable. Otherwise it throws a NullableControlException that carries a
 * message and the given control.
 */
package com.zenrivio.ebs.gui;

import java.util.Date;

public class Util {
	/**
	 * These limits are used both in the length checks and in the error messages.
	 */
	final static int MAX_USERNAME_LEN = 64;
	final static int MAX_PASSWD_LEN = 64;
public Util() {
	super();
}
/**
 * Compares two dates that may be null; a null date sorts after any non-null date.
 * @return int
 * @param date1 java.util.Date
 * @param date2 java.util.Date
 */
public static int compareNullableDates(Date date1, Date date2) {
	if (date1==null && date2==null){
		return 0;
	}
	if ( !(date1==null || date2==null) ){
		return date1.compareTo(date2);
	}
	// Only one date is null here. A null date1 returns 1, so it sorts after a non-null date2.
	if (date1==null) return 1;

	return -1;

}
public static boolean IsPasswordValid(Object passwd, INullableControl ctrl)
    throws NullableControlException
{
	
	// Only the length is checked. A null password, or any content up to 64 characters, passes.
	if (passwd != null &&
        passwd.toString().length() > MAX_PASSWD_LEN) {
        throw new NullableControlException(
            "The password you entered is not recognized as valid\n" +
            "Passwords may not be more than " +
            MAX_PASSWD_LEN+" characters in length.\nPlease enter a valid password",
            ctrl);
	}
	return true;
}
public static boolean IsUserNameValid(Object username, INullableControl ctrl)
    throws NullableControlException
{
	
	// An empty string also matches "^[ ]*$", so it is rejected. "..." is rejected and "a.b"
	// passes.
	if (username != null &&
        (username.toString().length() > MAX_USERNAME_LEN ||
            !username.toString().matches("^[^+,*\"<>;=\\[\\]:?/\\\\|@]*$") ||
            username.toString().matches("^[ ]*$") ||
            username.toString().matches("^[.]*$"))) {
        throw new NullableControlException(
            "The username \"" + username.toString() + "\" cannot be used.\n" +
            "Usernames may not be more than " + MAX_USERNAME_LEN +
            " characters in length,\n" +
            "consist etirely of periods and/or spaces, or contain\n" +
            "these characters: +,*\"<>;=[]:?/\\|@",
            ctrl);
	}
	return true;
}
public static boolean IsHttpURLValid(Object url, INullableControl ctrl)
    throws NullableControlException
{
	if (url != null) {
        // port must be in the range 1..65535
        if (!url.toString().matches(
                "[hH][tT][tT][pP][sS]?://.*:" +
                "(?:[123456789][0123456789]{0,3}" +
                "|[12345][0123456789]{4}" +
                "|6[01234][0123456789]{3}" +
                "|65[01234][0123456789]{2}" +
                "|655[012][0123456789]" +
                "|6553[012345])"))
            throw new NullableControlException(
                "The URL \"" + url.toString() + "\" cannot be used.\n" +
                "URLs must be fully qualified HTTP URLs. For example, \n" +
                "you might enter something like https://ca.server.example:444.\n" +
                "Valid port numbers are from 1 to 65535",
                ctrl);
    }
	
	return true;
}
}
